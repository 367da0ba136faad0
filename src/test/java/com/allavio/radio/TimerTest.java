/*
 * Tests the sleep timer from three entry points: the timer screen of MainActivity, TimerReceiver
 * firing, and TimerReceiverSet on boot. All of them share two pieces of state that the asserts
 * read back: the "stopTime" key in the "timer" preferences, and the alarm held by Robolectric's
 * AlarmManager shadow. JUnit runs TestHost's @Before ahead of setUp, so every test already has a
 * fresh stub server behind the app.
 */
package com.allavio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.allavio.radio.activity.MainActivity;
import com.allavio.radio.receiver.TimerReceiver;
import com.allavio.radio.receiver.TimerReceiverSet;
import com.allavio.radio.service.OnAirPlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: the sleep timer. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest extends TestHost {
    private Prt prt;
    private ShadowAlarmManager alarms;
    private SharedPreferences timer;

    /**
     * The fields are looked up again for each test, because Robolectric builds a new application
     * for every test.
     */
    @Before
    public void setUp() throws Exception {
        prt = (Prt) RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) prt.getSystemService(Context.ALARM_SERVICE));
        timer = prt.getSharedPreferences("timer", 0);
    }

    /**
     * Reads the class named by the intent inside the alarm's PendingIntent, which tells which
     * receiver the alarm will fire.
     */
    private static String timerOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void thirtyMinutesScheduleTheStopAndCountDownUntilStopped() throws Exception {
        MainActivity main = openFromTimerMenu(server, R.id.text_timer);
        assertEquals("預約關閉", main.getActionBar().getTitle());
        // OK with no duration chosen sets nothing
        main.findViewById(R.id.text_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertNull(alarms.getNextScheduledAlarm());
        assertFalse(timer.contains("stopTime"));
        main.findViewById(R.id.text_setting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.radioGroup)).check(R.id.min_30);
        // The stop time is taken during the click, so it must lie between before + 1800000 and the
        // time after the click + 1800000 (30 minutes).
        long before = System.currentTimeMillis();
        dialog.findViewById(R.id.btn_ok).performClick();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(TimerReceiver.class.getName(), timerOf(alarm));
        long stop = timer.getLong("stopTime", 0);
        assertEquals(stop, alarm.getTriggerAtMs());
        assertTrue(stop >= before + 1800000 && stop <= System.currentTimeMillis() + 1800000);
        // This advances the looper's clock by a second so the countdown ticks. With about 30
        // minutes less a second left, the text reads 0:29:5x, and the prefix allows for any slack
        // between the 50th and 59th second.
        pass(1000);
        assertTrue(((TextView) main.findViewById(R.id.text_timer_number)).getText().toString().startsWith("0:29:5"));

        // The stop button has to undo the whole setting: the alarm, the stored key, and the hidden
        // setting button.
        main.findViewById(R.id.text_setting_stop).performClick();
        assertNull(alarms.getNextScheduledAlarm());
        assertFalse(timer.contains("stopTime"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_setting).getVisibility());
    }

    @Test
    public void aCountdownLeftAndReturnedToPausesThePlayerOnce() throws Exception {
        MainActivity main = openFromTimerMenu(server, R.id.text_timer);
        main.findViewById(R.id.text_setting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.radioGroup)).check(R.id.min_15);
        dialog.findViewById(R.id.btn_ok).performClick();
        // Leaving for abouts and coming back with Back may start the countdown again on return.
        // That would show up as a second stop of the service.
        main.switchFragment("abouts");
        pass(1);
        main.onBackPressed();
        // 900000 ms is the 15 minutes chosen. The next two asserts require exactly one stop
        // request for OnAirPlayerService, no more.
        pass(900000);
        assertEquals(OnAirPlayerService.class.getName(), shadowOf(prt).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(prt).getNextStoppedService());
    }

    @Test
    public void timerReceiverStopsThePlayerAndNotifies() {
        // A stop time of now stands for an alarm that has just come due. The receiver is called
        // directly instead of through AlarmManager.
        timer.edit().putLong("stopTime", System.currentTimeMillis()).apply();
        new TimerReceiver().onReceive(prt, new Intent(prt, TimerReceiver.class));
        assertEquals(OnAirPlayerService.class.getName(), shadowOf(prt).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, notifications().size());
        assertFalse(timer.contains("stopTime"));
    }

    @Test
    public void afterBootAStopStillAheadIsReArmedForTimerReceiverAndOneGoneByDropped() {
        // This is ten minutes ahead, so at boot the alarm must be armed again for the same
        // instant.
        long stop = System.currentTimeMillis() + 600000;
        timer.edit().putLong("stopTime", stop).apply();
        new TimerReceiverSet().onReceive(prt, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(stop, alarm.getTriggerAtMs());
        assertEquals(TimerReceiver.class.getName(), timerOf(alarm));
        // The first alarm is cleared here so that the null checked later comes only from the
        // expired case.
        prt.stopTimer();
        assertNull(alarms.getNextScheduledAlarm());

        // A stop time one second in the past should be dropped at boot: no alarm is set and the
        // key is removed.
        timer.edit().putLong("stopTime", System.currentTimeMillis() - 1000).apply();
        new TimerReceiverSet().onReceive(prt, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(alarms.getNextScheduledAlarm());
        assertFalse(timer.contains("stopTime"));
    }
}
