package com.allavio.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.allavio.radio.activity.LogoActivity;
import com.allavio.radio.activity.MainActivity;
import com.allavio.radio.service.OnAirPlayerService;
import com.allavio.radio.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Starts the app as Android would, on the stub API server, runs the player service it starts,
 * and prints whether the stream plays and what the screen shows.
 * Run: mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen=program]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        StubServer server = TestHost.start();
        try {
            Robolectric.buildActivity(LogoActivity.class).setup();
            TestHost.pass(2000);
            Application app = RuntimeEnvironment.getApplication();
            Intent next = shadowOf(app).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            TestHost.settle();
            // The host's part for the service the app started: run its commands, let it prepare.
            ServiceController<OnAirPlayerService> player = null;
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                player = player == null ? Robolectric.buildService(OnAirPlayerService.class, i).create() : player.withIntent(i);
                player.startCommand(0, 0);
            }
            TestHost.settle();
            System.out.println("stream: " + (Prt.isOnAirPause || Prt.isOnAirLoading ? "not playing" : "playing"));
            String screen = System.getProperty("screen", "");
            if (!screen.isEmpty()) {
                main.switchFragment(screen);
                TestHost.settle();
            }
            System.out.println("== " + main.getActionBar().getTitle());
            for (String text : TestHost.texts(main)) {
                System.out.println(text);
            }
        } finally {
            server.stop();
        }
    }
}
