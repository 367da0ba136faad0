/*
 * Passes every received broadcast to the Prt application's initAlarmManager and keeps no state of
 * its own.
 */
package com.allavio.radio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allavio.radio.Prt;

public class AlarmReceiverSet extends BroadcastReceiver {
    final String TAG = AlarmReceiverSet.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        ((Prt) context.getApplicationContext()).initAlarmManager();
    }
}
