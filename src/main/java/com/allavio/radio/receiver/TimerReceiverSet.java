/*
 * Re-arms a pending countdown timer on any broadcast. It reads the stored stopTime and, if that
 * moment is still ahead, schedules TimerReceiver for it through AlarmManager; otherwise it
 * discards the stale value.
 */
package com.allavio.radio.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.allavio.radio.Prt;

public class TimerReceiverSet extends BroadcastReceiver {
    final String TAG = TimerReceiverSet.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("timer", Context.MODE_PRIVATE);
        // A missing key reads as 0, which is before the current time, so it always leads to the
        // removal branch.
        long stopTime = prefs.getLong("stopTime", 0);

        if (stopTime > System.currentTimeMillis()) {
            // ONE_SHOT lets this PendingIntent fire only once. The Prt.TIMER_ID request code and
            // the TimerReceiver intent match TimerSettingFragment.setTimer, so Prt.stopTimer finds it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Prt.TIMER_ID, new Intent(context, TimerReceiver.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP takes wall-clock epoch milliseconds, the same unit as stopTime, and wakes
            // the device when the time arrives.
            am.set(AlarmManager.RTC_WAKEUP, stopTime, pendingIntent);
        }else{
            prefs.edit().remove("stopTime").apply();
        }
    }
}
