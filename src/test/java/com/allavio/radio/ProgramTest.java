/*
 * Opens the day-by-day schedule pager and compares each page's list with what the stub server
 * returns for the same time query. page() finds the child fragment that is resumed, which the test
 * takes to be the page in view, and waits for its adapter, so both tests read a filled list.
 * Today's page must mark and select only the running program; tapping that row goes home, while
 * tapping any other row stays on the pager. A later day is compared with the server's answer for
 * that day and marks nothing.
 */
package com.allavio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.allavio.radio.activity.MainActivity;
import com.allavio.radio.fragment.HomeFragment;
import com.allavio.radio.fragment.ProgramPagerFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Job 6: the schedule by day. */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest extends TestHost {
    /**
     * Both fields are set in setUp after the switch to the schedule screen.
     */
    private MainActivity main;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        main = startMain();
        main.switchFragment("program");
        // One pass commits the fragment switch so that R.id.pager exists.
        pass(1);
        pager = main.findViewById(R.id.pager);
    }

    /** The list of the page the pager shows (the one resumed), once its programs have come. */
    private ListView page() throws InterruptedException {
        // Pages are child fragments of the container fragment. The test relies on only the page in
        // view being resumed; neighbouring pages the adapter keeps must not be.
        for (Fragment f : main.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments()) {
            if (f.isResumed()) {
                ListFragment shown = (ListFragment) f;
                // The adapter is set only once the programs have come back, so an unfilled list is
                // never returned.
                waitFor(() -> shown.getListAdapter() != null);
                return shown.getListView();
            }
        }
        // Reached when no child is resumed, for example when the pager has not committed its
        // pages.
        throw new AssertionError("no page shown");
    }

    @Test
    public void todayListsTheProgramsWithTheRunningOneMarkedAndItOpensHome() throws Exception {
        assertEquals("節目表", main.getActionBar().getTitle());
        // Page 0 is today and is titled with today's date as MM/dd.
        assertEquals(new SimpleDateFormat("MM/dd").format(Calendar.getInstance().getTime()), pager.getAdapter().getPageTitle(0));
        ListView list = page();
        JSONArray today = new JSONArray(get(server, "/program?time=" + System.currentTimeMillis()));
        // Index of the program running now, by the stub server's own reckoning, used as the
        // expected mark and selection.
        int running = onAirIndex(server);
        assertEquals(today.length(), list.getAdapter().getCount());
        for (int i = 0; i < today.length(); i++) {
            JSONObject item = (JSONObject) list.getAdapter().getItem(i);
            assertEquals(today.getJSONObject(i).getString("name"), item.getString("name"));
            // optBoolean gives false for a missing flag, so only the running row may carry
            // nowPlaying true.
            assertEquals(i == running, item.optBoolean("nowPlaying"));
        }
        assertEquals(running, list.getSelectedItemPosition());

        // (running + 1) % length picks a row that is not running, wrapping past the end; for
        // example, running 4 of 5 gives 0. Tapping it must leave the pager shown.
        list.performItemClick(null, (running + 1) % today.length(), 0);
        pass(1);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProgramPagerFragment);
        // Tapping the running program switches the container to HomeFragment.
        list.performItemClick(null, running, 0);
        pass(1);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
    }

    @Test
    public void anotherDayAsksItsOwnScheduleAndMarksNone() throws Exception {
        // Item 3 is three days after today.
        pager.setCurrentItem(3);
        pass(1);
        ListView list = page();
        // The day three ahead at 00:01:00.000 local time is the instant the server is asked about
        // here, and it must match the page's title date.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 3);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 1);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        assertEquals(new SimpleDateFormat("MM/dd").format(day.getTime()), pager.getAdapter().getPageTitle(3));
        JSONArray programs = new JSONArray(get(server, "/program?time=" + day.getTimeInMillis()));
        assertEquals(programs.length(), list.getAdapter().getCount());
        for (int i = 0; i < programs.length(); i++) {
            JSONObject item = (JSONObject) list.getAdapter().getItem(i);
            // The rows are matched by time_start, not by name, and must be in the server's order.
            assertEquals(programs.getJSONObject(i).getLong("time_start"), item.getLong("time_start"));
            // No program on another day is marked as playing.
            assertFalse(item.optBoolean("nowPlaying"));
        }
    }
}
