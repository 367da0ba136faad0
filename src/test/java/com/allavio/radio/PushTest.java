/*
 * Feeds messages and tokens straight into a MyFirebaseMessagingService built by Robolectric and
 * checks where each one lands: the home header, the notification shade, the stub server's device
 * list, and the FirebaseMessaging topics set. message() wraps a JSON string as the single "data"
 * entry of a RemoteMessage addressed to "/topics/" plus a topic name; the two topics used here
 * lead to different effects. The "push" switch in the "setting" preferences is turned off to
 * suppress notifications and, when MainActivity starts, to skip registering the token and topics.
 */
package com.allavio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.allavio.radio.activity.MainActivity;
import com.allavio.radio.service.MyFirebaseMessagingService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/** Job 15, push messages, and job 16, push registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends TestHost {
    /**
     * A post message whose postId the tapped notification carries on to the reader, and whose
     * message is the notification text.
     */
    private static final String NOTIFICATION = "{\"type\":\"POST_MESSAGE\",\"postId\":\"r2\",\"message\":\"新文章上架\"}";
    private Prt prt;
    private MyFirebaseMessagingService messaging;

    @Before
    public void setUp() throws Exception {
        prt = (Prt) RuntimeEnvironment.getApplication();
        // The service is only created; each test then calls its callbacks directly.
        messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private static RemoteMessage message(String topic, String data) {
        // The sender is "/topics/<topic>", and the payload is a map with one key, "data", holding
        // the raw JSON.
        return new RemoteMessage("/topics/" + topic, Collections.singletonMap("data", data), null);
    }

    @Test
    public void realTimeSongReachesTheHomeHeader() throws Exception {
        MainActivity main = startMain();
        // The title the home header should show before any push arrives.
        String current = new JSONObject(get(server, "/realtime/OnAir997")).getString("title");
        // Home's own fetch of the song must have come back, or its answer would undo the push.
        waitFor(() -> text(main, R.id.text_song).equals(current));
        // A song pushed on the real-time topic replaces the header title.
        messaging.onMessageReceived(message("prt_real_time_online", "{\"title\":\"小夜曲\",\"composer\":\"莫札特\"}"));
        // One pass lets the update reach the home view.
        pass(1);
        assertEquals("小夜曲", text(main, R.id.text_song));
    }

    @Test
    public void notificationMessageIsShownUnlessPushIsOffAndItsTapOpensTheReader() {
        messaging.onMessageReceived(message("fcm_prt_notification", NOTIFICATION));
        assertEquals(1, notifications().size());
        Notification shown = notifications().get(0);
        assertEquals("新文章上架", shown.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent recovers the intent wrapped in the notification's PendingIntent.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The GCM flag together with the raw data is the same intent ReaderTest hands MainActivity
        // to open the reader.
        assertTrue(tap.getBooleanExtra("GCM", false));
        assertTrue(tap.getStringExtra("data").contains("\"postId\":\"r2\""));

        // With push off, the shade is cleared first so that the emptiness check below can only
        // fail because of the second message.
        prt.getSharedPreferences("setting", 0).edit().putBoolean("push", false).apply();
        ((NotificationManager) prt.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        messaging.onMessageReceived(message("fcm_prt_notification", NOTIFICATION));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void newTokenIsSentToTheServer() throws Exception {
        // The upload to the server is waited for, since it completes after onNewToken returns.
        messaging.onNewToken("token-1");
        waitFor(() -> server.devices.size() == 1);
        assertEquals("token-1", server.devices.get(0).getString("token"));
        assertEquals("android", server.devices.get(0).getString("platform"));
    }

    @Test
    public void mainRegistersTokenAndTopicsWhilePushIsOnAndDestroyingUnsubscribes() throws Exception {
        FirebaseMessaging topics = FirebaseMessaging.getInstance();
        // Cleared because the topics set outlives a single test.
        topics.topics.clear();
        // With push off, starting MainActivity must subscribe to nothing.
        prt.getSharedPreferences("setting", 0).edit().putBoolean("push", false).apply();
        startMain();
        assertTrue(topics.topics.isEmpty());

        prt.getSharedPreferences("setting", 0).edit().putBoolean("push", true).apply();
        // A second activity started while push is on must register the token and both topics.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> server.devices.size() == 1);
        // The token sent must be the one the instance id reports.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, server.devices.get(0).getString("token"));
        assertTrue(topics.topics.contains("prt_real_time_online") && topics.topics.contains("fcm_prt_notification"));
        // Destroying the activity must drop the real-time topic; the notification topic is not
        // checked here.
        main.pause().stop().destroy();
        assertFalse(topics.topics.contains("prt_real_time_online"));
    }
}
