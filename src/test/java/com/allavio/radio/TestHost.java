package com.allavio.radio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.allavio.radio.activity.MainActivity;
import com.allavio.radio.stub.StubServer;
import com.facebook.soloader.SoLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the host does for the app here: the stub API server, the stream the media stack knows,
 * Fresco's test mode, and idling the main looper while AQuery's answers come back. The tests
 * extend it to run each test on a server of its own.
 */
public abstract class TestHost {
    protected StubServer server;

    @Before
    public void startHost() throws Exception {
        server = start();
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Starts the stub server and points the app at it, as the device's host would. */
    public static StubServer start() throws Exception {
        StubServer server = new StubServer();
        Prt.PRT_SERVER = server.url();
        SoLoader.setInTestMode();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PrtConfig.STREAM_URL),
                new ShadowMediaPlayer.MediaInfo(3600000, 5));
        return server;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pass(1);
            Thread.sleep(10);
        }
    }

    /** Lets the given time pass on the main looper's clock. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets requests come back: runs the main looper for a while of real time. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            pass(16);
            Thread.sleep(20);
        }
    }

    /** The stub's answer to a GET of path. */
    public static String get(StubServer server, String path) throws IOException {
        try (InputStream in = new URL(server.url() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The index in today's schedule of the stub's program on air now. */
    public static int onAirIndex(StubServer server) throws Exception {
        long now = System.currentTimeMillis();
        JSONArray day = new JSONArray(get(server, "/program?time=" + now));
        for (int i = 0; i < day.length(); i++) {
            if (day.getJSONObject(i).getLong("time_end") > now) {
                return i;
            }
        }
        throw new AssertionError("no program on air");
    }

    /** The stub's program on air now, the one HomeFragment and the player name. */
    public static JSONObject onAirNow(StubServer server) throws Exception {
        return new JSONArray(get(server, "/program?time=" + System.currentTimeMillis())).getJSONObject(onAirIndex(server));
    }

    /** MainActivity opened from the logo, as LogoActivity opens it. */
    public static MainActivity startMain() {
        Intent intent = new Intent().putExtra("isFromLogo", true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** MainActivity opened from the logo with no launch ad, whose overlay would take the first Back. */
    public static MainActivity startMainWithoutAd(StubServer server) throws Exception {
        server.ads.put("big", new JSONArray());
        MainActivity main = startMain();
        waitFor(() -> main.findViewById(R.id.layout_ad).getVisibility() == View.GONE);
        return main;
    }

    /** MainActivity with no launch ad, showing the timer menu's entry (text_alarm or text_timer). */
    public static MainActivity openFromTimerMenu(StubServer server, int entry) throws Exception {
        MainActivity main = startMainWithoutAd(server);
        main.switchFragment("timer");
        pass(1);
        main.findViewById(entry).performClick();
        pass(1);
        return main;
    }

    /** Home's header, the list's first row, or null before home's list has an adapter. */
    public static View header(MainActivity main) {
        ListView list = main.findViewById(android.R.id.list);
        return list == null || list.getAdapter() == null ? null : list.getAdapter().getView(0, null, list);
    }

    /** The text of view id in home's header, or "" while there is no header. */
    public static String text(MainActivity main, int id) {
        View header = header(main);
        return header == null ? "" : ((TextView) header.findViewById(id)).getText().toString();
    }

    /** The fragment MainActivity shows, once its transaction has run. */
    public static Fragment shown(MainActivity main) {
        pass(1);
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The notifications the app has posted and not cancelled. */
    public static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The texts of the views under view that show on the screen, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
