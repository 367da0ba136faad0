/*
 * Robolectric tests of the alarm slots that start the radio, run against the Prt application and
 * the shadow AlarmManager. They cover editing a slot on the timer screen and scheduling it with
 * its switch, and firing a one-shot slot and a weekday-repeating slot through AlarmReceiver. They
 * also check that AlarmReceiverSet reschedules the checked slots on the boot broadcast. Each slot
 * is a JSONObject in Prt's alarm array with "isChecked", "time" and weekday keys named by Calendar
 * day numbers. Helpers such as openFromTimerMenu, pass, settle, waitFor and notifications, and the
 * server field, are inherited from TestHost.
 */
package com.allavio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.fragment.app.ListFragment;

import com.allavio.radio.activity.MainActivity;
import com.allavio.radio.receiver.AlarmReceiver;
import com.allavio.radio.receiver.AlarmReceiverSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

/** Job 11: the alarms that start the radio. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends TestHost {
    /**
     * The test application, cast to Prt for its alarm data methods.
     */
    private Prt prt;
    /**
     * Shadow of the real AlarmManager, used to read and fire what the app scheduled.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        prt = (Prt) RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) prt.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Delivers one slot's broadcast straight to AlarmReceiver without AlarmManager; "position" is
     * the slot index.
     */
    private void fire(int slot) {
        new AlarmReceiver().onReceive(prt, new Intent(prt, AlarmReceiver.class).putExtra("position", slot));
    }

    @Test
    public void settingSlotTwoSavesItAndItsSwitchSchedulesAndCancelsIt() throws Exception {
        MainActivity main = openFromTimerMenu(server, R.id.text_alarm);
        assertEquals("預約鬧鐘", main.getActionBar().getTitle());
        ListView list = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        // Five rows, slots 0 to 4.
        assertEquals(5, list.getAdapter().getCount());

        // Row 1 is the second slot; its edit screen appears after the clock passes.
        list.performItemClick(null, 1, 0);
        pass(1);
        TimePicker picker = main.findViewById(R.id.timepicker);
        picker.setHour(6);
        picker.setMinute(45);
        ((ToggleButton) main.findViewById(R.id.toggle_1)).setChecked(true);
        ((ToggleButton) main.findViewById(R.id.toggle_3)).setChecked(true);
        // Saving stores 06:45 with Monday and Wednesday on; the assertions below show toggle_1 and
        // toggle_3 map to Calendar.MONDAY and Calendar.WEDNESDAY.
        main.findViewById(R.id.btn_ok).performClick();
        pass(1);
        JSONObject slot = prt.getAlarmDataArray().getJSONObject(1);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(slot.getLong("time"));
        assertEquals(6, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, time.get(Calendar.MINUTE));
        // Weekday keys are Calendar day numbers as strings, e.g. "2" for Monday.
        assertTrue(slot.getBoolean(String.valueOf(Calendar.MONDAY)) && slot.getBoolean(String.valueOf(Calendar.WEDNESDAY)));
        assertFalse(slot.getBoolean(String.valueOf(Calendar.TUESDAY)));

        // Looked up again after returning from the edit screen.
        list = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        // getView builds a fresh row for slot 1 so its switch can be clicked.
        View row = list.getAdapter().getView(1, null, list);
        Switch on = row.findViewById(R.id.switch_alarm);
        on.performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Turning the switch on schedules the saved time, repeating every day.
        assertEquals(slot.getLong("time"), alarm.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        on.performClick();
        // A second click turns it off and cancels the alarm.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void aOneShotSlotNotifiesUnchecksItselfAndPlaysTodaysSchedule() throws Exception {
        // A slot with only "isChecked" and "time" and no weekday keys is a one-shot.
        prt.setAlarmData(0, new JSONObject().put("isChecked", true).put("time", System.currentTimeMillis()));
        fire(0);
        assertEquals(1, notifications().size());
        // Firing unchecks the one-shot slot.
        assertFalse(prt.getAlarmDataArray().getJSONObject(0).optBoolean("isChecked"));
        Application app = RuntimeEnvironment.getApplication();
        // The play command starts later, so the test waits for it.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("play", play.getStringExtra("cmd"));
        JSONArray today = new JSONArray(get(server, "/program?time=" + System.currentTimeMillis()));
        // The "program" extra carries today's schedule, compared by its first start time.
        assertEquals(today.getJSONObject(0).getLong("time_start"), new JSONArray(play.getStringExtra("program")).getJSONObject(0).getLong("time_start"));
    }

    @Test
    public void aRepeatingSlotFiresOnlyOnItsWeekdays() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Only tomorrow's weekday is on, so firing today must do nothing and leave the slot
        // checked.
        prt.setAlarmData(2, new JSONObject().put("isChecked", true).put(String.valueOf(tomorrow.get(Calendar.DAY_OF_WEEK)), true));
        fire(2);
        // Lets any posted work run before checking that nothing happened.
        settle();
        assertEquals(0, notifications().size());
        assertNull(shadowOf(prt).peekNextStartedService());
        assertTrue(prt.getAlarmDataArray().getJSONObject(2).getBoolean("isChecked"));

        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Adding today's weekday makes the same broadcast notify.
        prt.setAlarmData(2, prt.getAlarmDataArray().getJSONObject(2).put(String.valueOf(today), true));
        fire(2);
        assertEquals(1, notifications().size());

        // The slot's own daily alarm, delivered today and again as AlarmManager's next day.
        prt.setAlarmManager(2);
        // first is today's trigger; the loop expects the second firing one INTERVAL_DAY later,
        // first + 86400000 ms.
        long first = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        // Each pass clears notifications first, so each firing must add exactly one.
        for (int day = 0; day < 2; day++) {
            ((NotificationManager) prt.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertEquals(first + day * AlarmManager.INTERVAL_DAY, alarm.getTriggerAtMs());
            // Firing through the shadow moves the repeating alarm on to its next day.
            alarms.fireAlarm(alarm);
            pass(1);
            assertEquals(1, notifications().size());
        }
    }

    @Test
    public void afterBootEveryCheckedSlotIsScheduled() throws Exception {
        // One hour ahead, so the time is still in the future at boot.
        long time = System.currentTimeMillis() + 3600000;
        prt.setAlarmData(0, new JSONObject().put("isChecked", true).put("time", time));
        prt.setAlarmData(3, new JSONObject().put("isChecked", true).put("time", time).put("2", true));
        // Slot 4 is unchecked, so only slots 0 and 3 are expected: two alarms, each at the saved
        // time.
        prt.setAlarmData(4, new JSONObject().put("isChecked", false).put("time", time));
        new AlarmReceiverSet().onReceive(prt, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            assertEquals(time, alarm.getTriggerAtMs());
        }
    }
}
