/*
 * Handles a fired alarm broadcast and decides whether it should ring. onReceive looks up the alarm
 * entry at the intent's position in the application's alarm data and checks its isChecked flag and
 * weekday keys. If the alarm should ring, showAlarm posts a notification. Below API 29 it also
 * starts MainActivity directly; from API 29 it instead fetches today's program list (and
 * tomorrow's from 23:00), then asks OnAirPlayerService to play that list. The fields mContext,
 * item and programArray are set in onReceive and the fetch callbacks and read by every helper, so
 * onReceive must run first.
 */
package com.allavio.radio.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.orhanobut.logger.Logger;
import com.allavio.radio.Prt;
import com.allavio.radio.R;
import com.allavio.radio.activity.MainActivity;
import com.allavio.radio.service.OnAirPlayerService;
import com.allavio.radio.util.ApiArrayCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Channel id used by both createNotificationChannel and the builder in showAlarm; the two must
     * match for the notification to appear on API 26+.
     */
    private String CHANNEL_ID = "PRT_ALARM";
    private Context mContext;
    private AQuery aq;
    /**
     * Program list handed to the player: getProgramList replaces it with today's response and
     * getNextDayProgramList appends tomorrow's entries to it.
     */
    private JSONArray programArray;
    /**
     * The alarm entry being handled; isRepeat, isToday and showAlarm all read it, so it has to be
     * set before any of them runs.
     */
    private JSONObject item;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.mContext = context;
        aq = new AQuery(context);
        // The channel has to exist before showAlarm posts to it on API 26+.
        createNotificationChannel();

        // A missing position extra falls back to 0, the first alarm entry.
        int position = intent.getIntExtra("position", 0);
        Prt prt = ((Prt) context.getApplicationContext());
        item = prt.getAlarmDataArray().optJSONObject(position);
        Logger.d("AlarmReceiver item:" + item.toString() + " position:" + position);


        // Only enabled alarms ring. A one-shot alarm (no weekday key true) rings and then switches
        // itself off, while a repeating one rings only when today's weekday key is true and stays
        // enabled. Example: {isChecked:true, "2":true} rings on a Monday, since Calendar.MONDAY is
        // 2, and does nothing on a Tuesday.
        if (item.optBoolean("isChecked")) {
            Logger.d("isRepeat:" + isRepeat());
            if (!isRepeat()) {
                showAlarm();
                try {
                    // item.put returns the same object, so the entry, now with isChecked false, is
                    // written back at the same position and the one-shot alarm will not ring
                    // again.
                    prt.setAlarmData(position, item.put("isChecked", false));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (isRepeat() && isToday()) {
                showAlarm();
            }
        }
    }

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

    /**
     * Posts the notification showing the alarm's time, then either opens MainActivity or starts
     * playback depending on the API level.
     */
    private void showAlarm() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo_notification)
                .setContentTitle("預約鬧鐘時間到了")
                .setContentText(getFormatTime(item.optLong("time")))
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)//lock screen display
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true);

        // NEW_TASK with CLEAR_TASK replaces any existing MainActivity task. The alarm=true extra
        // reaches MainActivity both from a notification tap and from the direct start below.
        Intent resultIntent = new Intent(mContext, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        resultIntent.putExtra("alarm", true);
        // The back stack is MainActivity's declared parent followed by resultIntent. Request code
        // 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras on each
        // alarm.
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
        // Because the id is fixed, a later alarm replaces an earlier one still shown;
        // TimerReceiver also posts with id 1, so the two replace each other.
        mNotificationManager.notify(mId, mBuilder.build());

        Log.d("receiver", "@@startAlarm");

        // Below API 29 the activity is launched straight from the receiver. From API 29, where the
        // platform restricts activity starts from the background, playback is started through the
        // player service instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            mContext.startActivity(resultIntent);
        } else {
            getProgramList();
        }
    }

    /**
     * Fills programArray with today's program list and then plays, or, from 23:00 on, first
     * appends tomorrow's list.
     */
    private void getProgramList() {
        programArray = new JSONArray();
        Calendar c = GregorianCalendar.getInstance();
        // The query time is today at 00:01:00.000 local time in epoch milliseconds; an alarm
        // ringing at 07:30 asks for the list stamped 00:01 of that same day.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 1);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long time = c.getTime().getTime();

        String queryUrl = Prt.PRT_SERVER + "/program?time=" + time;
        Logger.d("queryUrl " + queryUrl);

        // Prt.EXPIRE_TIME lets AQuery answer from its cache within that age. On an API error
        // neither playRadio nor the next-day fetch runs, so nothing is played.
        aq.ajax(queryUrl, JSONArray.class, Prt.EXPIRE_TIME, new ApiArrayCallback(mContext) {
            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                programArray = json;
                Calendar gc = GregorianCalendar.getInstance();
                int mHour = gc.get(Calendar.HOUR_OF_DAY);
                // Only hour 23 passes this test, so an alarm ringing between 23:00 and 23:59 also
                // loads the following day's programs before playing.
                if (mHour > 22) {
                    getNextDayProgramList();
                } else {
                    playRadio();
                }
            }

            @Override
            public void onApiError(int statusCode, String message) {
                super.onApiError(statusCode, message);
            }

            @Override
            public void onFinish() {
                aq.id(R.id.progressBar).invisible();
            }
        });
    }

    private void getNextDayProgramList() {
        Calendar c = GregorianCalendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 1);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Same 00:01 stamp as getProgramList, moved forward one calendar day; add rolls over month
        // and year, so the 31st becomes the 1st of the next month.
        c.add(Calendar.DATE, 1);
        long time = c.getTime().getTime();

        String queryUrl = Prt.PRT_SERVER + "/program?time=" + time;
        Logger.d("queryUrl next day" + queryUrl);

        aq.ajax(queryUrl, JSONArray.class, Prt.EXPIRE_TIME, new ApiArrayCallback(mContext) {
            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                JSONObject item;
                // Tomorrow's entries go after today's, so programArray holds both days in order.
                for (int i = 0; i < json.length(); i++) {
                    item = json.optJSONObject(i);
                    programArray.put(item);
                }
                playRadio();
            }

            @Override
            public void onApiError(int statusCode, String message) {
                super.onApiError(statusCode, message);
                // Today's list is loaded, so the radio plays without tomorrow's.
                playRadio();
            }

            @Override
            public void onFinish() {
                aq.id(R.id.progressBar).invisible();
            }
        });
    }

    /**
     * Returns early while Prt.isOnAirLoading is set, so an alarm during an ongoing load sends no
     * second play command.
     */
    private void playRadio() {
        Logger.d("playRadio isOnAirLoading:" + Prt.isOnAirLoading);
        if (Prt.isOnAirLoading) {
            return;
        }

        Intent intent = new Intent(mContext, OnAirPlayerService.class);
        intent.putExtra("cmd", "play");
        // The program list travels as a JSON string extra, and the cmd extra selects the player's
        // action.
        intent.putExtra("program", programArray.toString());
        // From API 26 a service started from the background has to be started as a foreground
        // service, hence the two calls.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mContext.startService(intent);
        } else {
            mContext.startForegroundService(intent);
        }
    }

    /**
     * Looks up the key for today's Calendar.DAY_OF_WEEK, "1" for Sunday through "7" for Saturday;
     * a missing key reads as false.
     */
    private boolean isToday() {
        Calendar c = Calendar.getInstance();
        Logger.d("Calendar.DAY_OF_WEEK:" + item.optBoolean(String.valueOf(c.get(Calendar.DAY_OF_WEEK))));
        return item.optBoolean(String.valueOf(c.get(Calendar.DAY_OF_WEEK)));
    }

    /**
     * True when any of the keys "1" to "7" is true; an entry with none of them set is treated as a
     * one-shot alarm.
     */
    private boolean isRepeat() {
        boolean repeat = false;
        for (int i = 1; i < 8; i++) {
            if (item.optBoolean(String.valueOf(i))) {
                repeat = true;
            }
        }

        return repeat;
    }

    /**
     * A stored time of 0 yields "00:00". Otherwise the pattern gives the locale's AM/PM marker
     * followed by a 12-hour time, so 14:05 becomes "PM 02:05" under an English locale.
     */
    private String getFormatTime(long start) {
        if (start == 0) {
            return "00:00";
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("a hh:mm");
        String startTime = simpleDateFormat.format(new Date(start));

        return startTime;
    }
}
