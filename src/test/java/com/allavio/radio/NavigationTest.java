/*
 * Drives MainActivity, started on the stub server without the launch ad, through the navigation
 * drawer, the home button, the settings and about screens, and the leave dialog. Each drawer step
 * clicks the home menu item and then calls drawerOpenAfterSliding before asserting, because the
 * drawer reports open or closed only once its slide has run. Results are read from the shown
 * fragment, the action bar title, the "setting" and "timer" preferences, and the activities and
 * services the shadows record.
 */
package com.allavio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.allavio.radio.activity.MainActivity;
import com.allavio.radio.fragment.AboutsFragment;
import com.allavio.radio.fragment.HomeFragment;
import com.allavio.radio.fragment.NewsFragment;
import com.allavio.radio.fragment.ProgramPagerFragment;
import com.allavio.radio.fragment.SettingFragment;
import com.allavio.radio.fragment.SongListFragment;
import com.allavio.radio.fragment.TimerMenuFragment;
import com.allavio.radio.service.OnAirPlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 5, the drawer and leaving; job 13, settings; job 14, about. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends TestHost {
    /**
     * Rebuilt by setUp before each test, so every test starts on a fresh home screen.
     */
    private MainActivity main;

    /**
     * The ad is left out because back at launch only closes the ad overlay and asks nothing (see
     * StartTest); the leave-dialog test needs back to reach the home screen itself.
     */
    @Before
    public void setUp() throws Exception {
        main = startMainWithoutAd(server);
    }

    /** Lets the drawer slide: the frames a device would draw. */
    private boolean drawerOpenAfterSliding() {
        // computeScroll moves the drawer's settle animation one step each time it is called.
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Sixty steps of pass(16) give about 960 ms of 16 ms frames, enough for an open or a close
        // to finish.
        for (int i = 0; i < 60; i++) {
            pass(16);
            drawer.computeScroll();
        }
        // The checked drawer view is the navigation_drawer fragment's view, the same ListView the
        // tests click.
        return drawer.isDrawerOpen(main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView());
    }

    @Test
    public void eachDrawerEntryShowsItsScreenAndTitle() {
        // The entries are clicked by position, so this list's order must match the screens and
        // titles arrays below.
        ListView entries = (ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Three positions share NewsFragment and differ only by their title, so the title check is
        // what tells them apart.
        Class<?>[] screens = {HomeFragment.class, ProgramPagerFragment.class, NewsFragment.class, NewsFragment.class,
                NewsFragment.class, TimerMenuFragment.class, SettingFragment.class, AboutsFragment.class};
        String[] titles = {"首頁", "節目表", "最新消息", "藝文新聞", "愛樂商城", "預約設定", "設定", "關於我們"};
        // Walking down from the last entry ends on position 0, the home entry. Each round opens
        // the drawer, taps one entry, checks its screen and title, and then checks that the tap
        // closed the drawer.
        for (int i = screens.length - 1; i >= 0; i--) {
            shadowOf(main).clickMenuItem(android.R.id.home);
            assertTrue(drawerOpenAfterSliding());
            entries.performItemClick(null, i, 0);
            assertEquals(screens[i], shown(main).getClass());
            assertEquals(titles[i], main.getActionBar().getTitle());
            assertFalse(drawerOpenAfterSliding());
        }
    }

    @Test
    public void homeButtonGoesBackFromTheSongListAndOpensTheDrawerAgainAfter() {
        // Opened directly rather than from the drawer. While the song list shows, the first home
        // click must act as back to HomeFragment; only the second click, on home, opens the
        // drawer.
        main.openFragment(SongListFragment.newInstance(new Bundle()));
        assertTrue(shown(main) instanceof SongListFragment);
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertTrue(shown(main) instanceof HomeFragment);
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertTrue(drawerOpenAfterSliding());
    }

    @Test
    public void settingSwitchesAreStoredWhereTheAppReadsThem() {
        // The result of shown is dropped; the call only makes sure the settings fragment is in
        // place before its switches are looked up.
        main.switchFragment("setting");
        shown(main);
        // Mode 0 is MODE_PRIVATE. PushTest turns push off in this same "setting" file, which shows
        // the app reads it.
        SharedPreferences setting = main.getSharedPreferences("setting", 0);
        Switch push = main.findViewById(R.id.switch_push);
        Switch autoPlay = main.findViewById(R.id.switch_auto_play);
        // A fresh install starts with both switches on.
        assertTrue(push.isChecked() && autoPlay.isChecked());
        push.performClick();
        // The default passed to getBoolean is true, so this passes only if the click actually
        // wrote false.
        assertFalse(setting.getBoolean("push", true));
        autoPlay.performClick();
        assertFalse(setting.getBoolean("auto_play", true));
        assertEquals("版本 1.9.0", ((TextView) main.findViewById(R.id.text_version)).getText().toString());
    }

    @Test
    public void aboutLinkOpensTheBrowser() {
        main.switchFragment("abouts");
        shown(main);
        main.findViewById(R.id.sleepnova).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://developer.example?hl=prt", browser.getDataString());
    }

    @Test
    public void backOnHomeAsksToLeaveAndOkStopsTimerAndPlayer() {
        // A stop time one minute ahead acts as a running sleep timer, which confirming the leave
        // must remove.
        main.getSharedPreferences("timer", 0).edit().putLong("stopTime", System.currentTimeMillis() + 60000).apply();
        // On the home screen with no ad overlay, back asks for confirmation instead of leaving.
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("確定退出樂997?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One pass lets any work queued by the button click run before finishing, the stopped
        // service and the timer are checked.
        pass(1);
        assertTrue(main.isFinishing());
        // getNextStoppedService reads the stopService calls recorded on the application, so the
        // player must be stopped through the context.
        assertEquals(OnAirPlayerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(main.getSharedPreferences("timer", 0).contains("stopTime"));
    }
}
