/*
 * Ends a countdown timer when its alarm fires. onReceive clears the stored stop time, stops the
 * player service and posts a notification on its own channel that opens MainActivity.
 * TimerReceiverSet reads the same stopTime key, so removing it here keeps a finished timer from
 * being scheduled again.
 */
package com.allavio.radio.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.allavio.radio.R;
import com.allavio.radio.activity.MainActivity;
import com.allavio.radio.service.OnAirPlayerService;

public class TimerReceiver extends BroadcastReceiver {
    private Context mContext;
    /**
     * A channel id separate from the alarm receiver's; createNotificationChannel registers it
     * before the notification is built.
     */
    private String CHANNEL_ID = "PRT_TIMER";

    @Override
    public void onReceive(Context context, Intent intent) {
        this.mContext = context;
        createNotificationChannel();

        SharedPreferences prefs = context.getSharedPreferences("timer", Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but the key is gone from the in-memory preferences
        // at once, so a TimerReceiverSet run right after sees no stop time.
        prefs.edit().remove("stopTime").apply();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo_notification)
                .setContentTitle("倒數時間到了")
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)//lock screen display
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true);

        // stopService ends OnAirPlayerService outright rather than delivering it a command.
        pauseRadio(context);
        // Tapping the notification starts MainActivity in a fresh task; unlike the alarm path, no
        // extras are attached.
        Intent resultIntent = new Intent(mContext, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
// mId allows you to update the notification later on.
        int mId = 1;
        // Id 1 is shared with AlarmReceiver, so a timer notification replaces an alarm
        // notification still showing, and the other way round.
        mNotificationManager.notify(mId, mBuilder.build());
    }


    /**
     * Runs on every timer broadcast; a repeated call with the same id leaves the existing channel
     * in place.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = mContext.getString(R.string.channel_name);
            String description = mContext.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void pauseRadio(Context context) {
        Intent intent = new Intent(context, OnAirPlayerService.class);
        context.stopService(intent.putExtra("cmd", "pause"));
    }
}
