/*
 * Receives push messages and token refreshes. onMessageReceived routes by sender: messages from
 * the real-time topic become UpdateSongInfo events posted on EventBus, and notification-topic
 * messages go to handleNow, which shows a notification unless push is turned off. onNewToken posts
 * the new token and a device id to the server's /device endpoint and, on success, sends a local
 * registrationComplete broadcast. The service registers with EventBus in onCreate and unregisters
 * in onDestroy, so its own onEvent receives the song-info events it posts.
 */
package com.allavio.radio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.orhanobut.logger.Logger;
import com.allavio.radio.Prt;
import com.allavio.radio.R;
import com.allavio.radio.activity.MainActivity;
import com.allavio.radio.event.UpdateSongInfo;
import com.allavio.radio.util.ApiCallback;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Channel carrying the custom notification sound; handleNow posts to it.
     */
    private String CHANNEL_ID = "PRT_NOTIFICATION_FCM";

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering makes EventBus deliver UpdateSongInfo events to onEvent below, including the
        // ones this service posts itself.
        EventBus.getDefault().register(this);

        createNotificationChannel();

    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // On API 26+ the sound belongs to the channel rather than to each notification. The
            // raw notification_sound resource is therefore attached here through an
            // android.resource URI, with notification usage attributes.
            channel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.notification_sound), new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .build());
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }


        SharedPreferences prefs = getSharedPreferences("setting", MODE_PRIVATE);


        String from = remoteMessage.getFrom();
        String service = from;
        if (from.contains("/topics/")) {
            String[] parts = from.split("/topics/");
            service = parts[1];
        }

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "remoteMessage:" + remoteMessage);

        // Routing matches substrings of the sender, so any sender whose name contains one of these
        // strings is handled; messages from other senders are ignored.
        if (from.contains("prt_real_time_online")) {
            Logger.d("prt_real_time_online:" + remoteMessage.getData());
            try {
                // The data map becomes a JSON object whose "data" entry is itself a JSON string
                // and is parsed a second time. A missing entry gives an empty string, which throws
                // JSONException and is only logged.
                JSONObject messageObj = new JSONObject(remoteMessage.getData());
                JSONObject dataObj = new JSONObject(messageObj.optString("data"));
                EventBus.getDefault().post(new UpdateSongInfo(dataObj));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (from.contains("fcm_prt_notification")) {
            Log.d(TAG, "fcm_prt_notification Message data payload: " + remoteMessage.getData());
            handleNow(remoteMessage.getData());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");

        // Send the FCM registration token to the app server.
        sendRegistrationToServer(token);
    }

    /**
     * Registers the FCM token of this device with the app server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(final String token) {
        final AQuery aq = new AQuery(this);

        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put("platform", "android");
            params.put("device_id", getMacAddr());

            // The body is {"token", "platform": "android", "device_id"}. Under the POST_ENTITY key,
            // AQuery posts the entity as the raw JSON request body instead of form parameters.
            StringEntity se = new StringEntity(params.toString(), "UTF-8");
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));
            Map<String, StringEntity> entities = new HashMap<>();
            entities.put(AQuery.POST_ENTITY, se);

            String queryUrl = Prt.PRT_SERVER + "/device";
            Log.d(TAG, "putUserData queryUrl " + queryUrl);

            // On success the response is logged and registrationComplete is broadcast. An API
            // error goes only to ApiCallback's handler, so no broadcast is sent.
            aq.ajax(queryUrl, entities, JSONObject.class, new ApiCallback(this) {
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    Logger.json(json.toString());
                    registerToServerFinished();
                }

                @Override
                public void onApiError(int statusCode, String message) {
                    super.onApiError(statusCode, message);
                }

                @Override
                public void onFinish() {

                }
            }.method(AQuery.METHOD_POST));
        } catch (JSONException e) {
            // A JSONException from put or an UnsupportedEncodingException from StringEntity ends
            // the method before any request is made.
            e.printStackTrace();
            return;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Reads the hardware address reported by the current Wi-Fi connection info; it is sent as the
     * device_id field.
     */
    private String getMacAddr() {
        WifiManager wif_man = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wif_info = wif_man.getConnectionInfo();
        String mac_address = wif_info.getMacAddress();
        Logger.d("mac addr: " + mac_address);
        return mac_address;
    }

    private void registerToServerFinished() {
        // A LocalBroadcastManager broadcast stays inside the app process; receivers registered for
        // the "registrationComplete" action learn that registration finished.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Shows a notification for a push message unless push is turned off in the settings.
     */
    private void handleNow(Map<String, String> data) {
        Log.d(TAG, "Short lived task is done.");

        SharedPreferences prefs = getSharedPreferences("setting", MODE_PRIVATE);
        // Push stays on unless the "push" setting was saved as false.
        boolean push_setting = prefs.getBoolean("push", true);
        if (!push_setting) {
            return;
        }

        try {
            JSONObject messageObj = new JSONObject(data);
            // Same nested layout as the real-time messages: the "data" entry holds a JSON string.
            JSONObject dataObj = new JSONObject(messageObj.optString("data"));
            Logger.d("dataObj:" + dataObj);
            String type = dataObj.optString("type");
            String message = dataObj.optString("message");

            // The extras carry GCM=true and the nested data JSON to MainActivity when the
            // notification is tapped.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("GCM", true);
            resultIntent.putExtra("data", dataObj.toString());
            resultIntent.setClass(this, MainActivity.class);

            // SINGLE_TOP hands the intent to a MainActivity already on top of the stack instead of
            // creating another instance.
            resultIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Seconds since the epoch, cast to int, serve as both the PendingIntent request code
            // and the notification id. Pushes in different seconds therefore get separate
            // notifications and intents, while two in the same second share an id and the later
            // replaces the earlier.
            int noteId = (int) (System.currentTimeMillis() / 1000L);
            PendingIntent contentIntent = PendingIntent.getActivity(this, noteId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // BigTextStyle shows the full message when expanded; the collapsed view shows the same
            // message as content text.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle(getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message))
                    .setContentText(message)
                    .setAutoCancel(true);
            mBuilder.setContentIntent(contentIntent);

            Notification notification = mBuilder.build();
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(noteId, notification);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This EventBus calls methods named onEvent on registered subscribers according to the event
     * type; here the song info is only logged.
     */
    public void onEvent(UpdateSongInfo event) {
        Logger.d("onEvent UpdateSongInfo:" + event.getSongInfo());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("onDestroy");
        // Balances the register in onCreate, so EventBus drops its reference to the destroyed
        // service.
        EventBus.getDefault().unregister(this);
    }
}
