/*
 * Robolectric tests of the home screen and of playback through OnAirPlayerService, run against the
 * test server inherited from TestHost. They check that the header shows the program on air and the
 * current song, and that list rows and the header open the reader and the song list. They check
 * that play and pause intents drive the service and the static Prt flags, with the header's button
 * following them. They also check that auto-play obeys its setting unless an alarm starts the
 * activity, and that a stream failure ends as a pause.
 */
package com.allavio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.allavio.radio.activity.MainActivity;
import com.allavio.radio.fragment.ReaderFragment;
import com.allavio.radio.fragment.SongListFragment;
import com.allavio.radio.service.OnAirPlayerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Job 4, home, and job 10, playback through OnAirPlayerService. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends TestHost {

    /** The home list's header, which the list holds as its first view. */
    @Test
    public void homeShowsProgramSongAndPostsThatOpenReaderAndSongList() throws Exception {
        // The expected header texts are fetched from the server itself, not written into the test.
        MainActivity main = startMain();
        String program = onAirNow(server).getString("name");
        String song = new JSONObject(get(server, "/realtime/OnAir997")).getString("title");
        waitFor(() -> text(main, R.id.text_title).equals(program) && text(main, R.id.text_song).equals(song));
        assertEquals("首頁", main.getActionBar().getTitle());

        JSONArray posts = new JSONArray(get(server, "/post/page/home?limit=10"));
        ListView list = main.findViewById(android.R.id.list);
        // The adapter counts the header too, so it holds one more item than there are posts.
        waitFor(() -> list.getAdapter().getCount() == posts.length() + 1);
        // Item 1 is the first post, since item 0 is the header.
        assertEquals(posts.getJSONObject(0).getString("title"), ((JSONObject) list.getAdapter().getItem(1)).getString("title"));

        list.performItemClick(null, 1, 0);
        Fragment reader = shown(main);
        assertTrue(reader instanceof ReaderFragment);
        // The reader gets the whole post as the "data" JSON, so it makes no request.
        assertEquals(posts.getJSONObject(0).getString("id"), new JSONObject(reader.getArguments().getString("data")).getString("id"));

        // Back to home; the rebuilt header is then tapped to open the song list.
        main.getSupportFragmentManager().popBackStackImmediate();
        waitFor(() -> header(main) != null);
        header(main).performClick();
        assertTrue(shown(main) instanceof SongListFragment);
    }

    @Test
    public void playAndPauseGoThroughTheServiceAndTheHeaderFollows() throws Exception {
        server.ads.put("big", new JSONArray());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String program = onAirNow(server).getString("name");
        waitFor(() -> text(main, R.id.text_title).equals(program));
        ImageView button = header(main).findViewById(R.id.img_play);
        // Nothing plays yet, so the shared flag reads paused.
        assertTrue(Prt.isOnAirPause);

        button.performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("play", play.getStringExtra("cmd"));
        // The entry at the on-air index of the sent schedule must be the program the header shows.
        assertEquals(program, new JSONArray(play.getStringExtra("program")).getJSONObject(onAirIndex(server)).getString("name"));
        // The service is built from the captured play intent instead of being started by the
        // activity.
        ServiceController<OnAirPlayerService> service = Robolectric.buildService(OnAirPlayerService.class, play).create();
        // Called directly: ServiceController.startCommand idles the looper, and a frame scheduled
        // there moves the clock on far enough to prepare the stream before the loading state is seen.
        service.get().onStartCommand(play, 0, 1);
        // Loading holds until the asynchronous prepare completes.
        assertTrue(Prt.isOnAirLoading);
        // Advancing the clock lets the shadow player finish preparing, so onPrepared clears both
        // flags.
        pass(10);
        assertFalse(Prt.isOnAirLoading || Prt.isOnAirPause);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The notification text is the on-air program picked by buildNotification.
        assertEquals(program, notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.NOTIFICATION_ONAIR, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("type"));
        assertTrue(shows(button, R.drawable.btn_index_pause));

        // Leaving home and coming back rebuilds the header, which then sends the "Notification"
        // command.
        main.switchFragment("program");
        shown(main);
        main.onBackPressed();
        waitFor(() -> header(main) != null && text(main, R.id.text_title).equals(program));
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("Notification", update.getStringExtra("cmd"));
        // The player exists and is not loading, so this command posts the playing state and the
        // new header shows pause.
        service.withIntent(update).startCommand(0, 2);
        button = header(main).findViewById(R.id.img_play);
        assertTrue(shows(button, R.drawable.btn_index_pause));

        button.performClick();
        Intent pause = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("pause", pause.getStringExtra("cmd"));
        // The pause command releases the player, sets the pause flag and leaves the foreground.
        service.withIntent(pause).startCommand(0, 3);
        assertTrue(Prt.isOnAirPause && !Prt.isOnAirLoading);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shows(button, R.drawable.btn_index_play));

        // Plays again with the first intent; destroying the service afterwards must end paused.
        service.withIntent(play).startCommand(0, 4);
        pass(10);
        assertTrue(shows(button, R.drawable.btn_index_pause));
        service.destroy();
        assertTrue(Prt.isOnAirPause);
        assertTrue(shows(button, R.drawable.btn_index_play));
    }

    @Test
    public void autoPlayFollowsItsSettingAfterTheLogoButAnAlarmAlwaysPlays() {
        startMain();
        // With "auto_play" not yet stored, starting the activity sends play.
        assertTrue(commandsSent().contains("play"));

        // Writes to the same "setting" file that SettingFragment uses.
        RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0).edit().putBoolean("auto_play", false).apply();
        startMain();
        assertFalse(commandsSent().contains("play"));

        // The "alarm" extra plays even though "auto_play" is still false here.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("alarm", true)).setup();
        assertTrue(commandsSent().contains("play"));
    }

    /** The commands started for the player in the next 100 ms. */
    private static List<String> commandsSent() {
        // Draining the queue empties it, so each call sees only intents started since the previous
        // one.
        pass(100);
        List<String> commands = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            commands.add(i.getStringExtra("cmd"));
        }
        return commands;
    }

    @Test
    public void aStreamErrorEndsAsAPause() {
        // Makes setDataSource throw for the stream URL, sending play down its IOException path
        // into pause.
        ShadowMediaPlayer.addException(DataSource.toDataSource(PrtConfig.STREAM_URL), new IOException("no stream"));
        Intent play = new Intent().putExtra("cmd", "play").putExtra("program", "[]");
        Robolectric.buildService(OnAirPlayerService.class, play).create().startCommand(0, 1);
        // Checked straight after startCommand, since the failure path needs no clock time.
        assertTrue(Prt.isOnAirPause && !Prt.isOnAirLoading);
    }

    private static boolean shows(ImageView view, int drawable) {
        // Compares the resource id that the shadow recorded for the drawable.
        return view.getVisibility() == View.VISIBLE && shadowOf(view.getDrawable()).getCreatedFromResId() == drawable;
    }
}
