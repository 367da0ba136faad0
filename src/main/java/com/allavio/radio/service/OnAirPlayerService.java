/*
 * Runs a MediaPlayer on the stream URL as a foreground service, driven by command intents. play
 * stores the day's programs, enters the foreground with a notification and prepares the stream
 * asynchronously, and onPrepared starts it. onError, a data-source failure, a pause command and
 * onDestroy all go through pause, which releases the player and leaves the foreground. Every
 * transition sets the shared static flags Prt.isOnAirLoading and Prt.isOnAirPause before posting
 * an UpdatePlayControl, so views reading the flags and those listening for the event agree.
 * programArray is read only to name the program in the notification.
 */
package com.allavio.radio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.orhanobut.logger.Logger;
import com.allavio.radio.Prt;
import com.allavio.radio.PrtConfig;
import com.allavio.radio.R;
import com.allavio.radio.activity.MainActivity;
import com.allavio.radio.event.UpdatePlayControl;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the on-air stream in the foreground. The "cmd" extra says what to do: "play" (with the
 * day's programs in "program"), "pause", or "Notification" (new programs for the notification).
 * The state is kept in Prt.isOnAirLoading / Prt.isOnAirPause and posted as UpdatePlayControl.
 */
public class OnAirPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener {
    /**
     * Used both to create the channel on API 26 and later and to build each notification.
     */
    private static final String CHANNEL_ID = "PRT_ONAIR";
    /**
     * One id for the foreground notification and its refreshes, so a refresh replaces it in place.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * Null whenever nothing plays or prepares; the "Notification" command uses that to decide
     * whether to keep running.
     */
    private MediaPlayer mp;
    /**
     * Starts empty, so a notification built before any programs arrive shows no text.
     */
    private JSONArray programArray = new JSONArray();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null cmd, which matches no branch.
        String cmd = intent == null ? null : intent.getStringExtra("cmd");
        Logger.d("OnAirPlayerService cmd:" + cmd);
        if ("play".equals(cmd)) {
            // Programs are stored before play so the first foreground notification already names
            // the program.
            setProgram(intent);
            play();
        } else if ("pause".equals(cmd)) {
            pause();
        } else if ("Notification".equals(cmd)) {
            setProgram(intent);
            if (mp != null) {
                // Refreshes the shown notification with the new programs without touching the
                // player.
                getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification());
                // While still loading, onPrepared posts the playing state itself.
                if (!Prt.isOnAirLoading) {
                    // A header built anew waits on its spinner for the playing state.
                    EventBus.getDefault().post(new UpdatePlayControl("playing_onair"));
                }
            } else {
                // Nothing plays, so a notification update alone does not keep the service running.
                stopSelf(startId);
            }
        }
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    private void setProgram(Intent intent) {
        String program = intent.getStringExtra("program");
        try {
            // A missing or malformed "program" extra clears the list instead of keeping the old
            // one.
            programArray = program == null ? new JSONArray() : new JSONArray(program);
        } catch (JSONException e) {
            programArray = new JSONArray();
        }
    }

    private void play() {
        // Set before entering the foreground and preparing, so views see loading until onPrepared
        // or pause clears it.
        Prt.isOnAirLoading = true;
        startForeground(NOTIFICATION_ID, buildNotification());
        // A second play releases the previous player first, so only one stream exists at a time.
        releasePlayer();
        mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnErrorListener(this);
        try {
            mp.setDataSource(PrtConfig.STREAM_URL);
            // Returns at once; onPrepared or onError follows later through the listeners.
            mp.prepareAsync();
        } catch (IOException e) {
            Logger.e("stream: " + e.getMessage());
            // A data-source failure ends as a pause, clearing loading and leaving the foreground.
            pause();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
        // Both flags false means playing; the event lets the header show its pause button.
        Prt.isOnAirLoading = false;
        Prt.isOnAirPause = false;
        EventBus.getDefault().post(new UpdatePlayControl("playing_onair"));
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Logger.e("stream error what:" + what + " extra:" + extra);
        pause();
        // Returning true marks the error as handled, so MediaPlayer does not go on to report
        // completion.
        return true;
    }

    private void pause() {
        releasePlayer();
        // The resulting flags do not depend on the prior state, so a repeat call, such as
        // onDestroy after a pause, gives the same state.
        Prt.isOnAirPause = true;
        Prt.isOnAirLoading = false;
        EventBus.getDefault().post(new UpdatePlayControl("pause_onair"));
        // true also removes the notification.
        stopForeground(true);
    }

    private void releasePlayer() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    /**
     * Names the program on air now or, if none runs, the next one, picked as
     * HomeFragment.updateHeaderData picks it.
     */
    private Notification buildNotification() {
        // Channels exist from API 26; creating a channel whose id already exists only updates it,
        // so this can run on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.channel_description));
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        String name = "";
        long time_now = System.currentTimeMillis();
        // Picks the first entry not yet over. With time_now at 10:30 and entries 9–10, 10–11,
        // 11–12, the first fails both tests and the second matches; at 12:30 none match and name
        // stays empty.
        for (int i = 0; i < programArray.length(); i++) {
            JSONObject item = programArray.optJSONObject(i);
            if (time_now < item.optLong("time_start")
                    || (time_now > item.optLong("time_start") && time_now <= item.optLong("time_end"))) {
                name = item.optString("name");
                break;
            }
        }
        // The "type" extra lets MainActivity recognise a tap on this notification.
        Intent intent = new Intent(this, MainActivity.class).putExtra("type", MainActivity.NOTIFICATION_ONAIR);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent and replaces its extras; FLAG_IMMUTABLE
        // states the mutability that recent Android versions require.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Ongoing, so it cannot be swiped away while shown.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(name)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        // Releases the player and posts "pause_onair", so views do not stay in the playing state
        // after the service ends.
        pause();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
