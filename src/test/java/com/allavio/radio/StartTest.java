/*
 * Covers the start of the app: the application's setup, the logo screen's timed hand-off, the
 * launch ad overlay, the page banners, and the full-screen ad screen. Timing is checked by
 * advancing time with pass against fixed steps: 2000 ms before the logo leaves and before a close
 * button shows, 1000 ms before the action bar returns, and each banner's period in seconds. The ad
 * lists on the stub server are replaced before startMain, through server.ads or by stopping the
 * server, to reach the empty and failing cases.
 */
package com.allavio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import com.allavio.radio.activity.BigADActivity;
import com.allavio.radio.activity.LogoActivity;
import com.allavio.radio.activity.MainActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 to 3: the start, the launch ad and the banners; job 17, the full-screen ad screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestHost {

    @Test
    public void prtSetsUpAndCancelsStaleTimer() {
        // onCreate is run again here, with a stale stop time, to check that it sets the static
        // server address and heights and removes the timer.
        Prt prt = (Prt) RuntimeEnvironment.getApplication();
        prt.getSharedPreferences("timer", 0).edit().putLong("stopTime", System.currentTimeMillis() + 60000).apply();
        prt.onCreate();
        assertEquals(PrtConfig.SERVER_URL, Prt.PRT_SERVER);
        assertTrue(Prt.height_home_header > 0 && Prt.height_banner > 0);
        assertFalse(prt.getSharedPreferences("timer", 0).contains("stopTime"));
    }

    @Test
    public void logoOpensMainAfterTwoSeconds() {
        // Taken before setup because the fade-in uses up part of the two seconds.
        long start = SystemClock.uptimeMillis();
        // setup runs the logo's fade-in, which takes part of the two seconds
        ActivityController<LogoActivity> logo = Robolectric.buildActivity(LogoActivity.class).setup();
        // This brings the total to 1900 ms after the start; for example, 400 ms spent in setup
        // leaves pass(1500). Nothing may be started yet, and the next 200 ms crosses two seconds.
        pass(1900 - (SystemClock.uptimeMillis() - start));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        pass(200);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Main is told that it was opened from the logo, and the logo finishes itself.
        assertTrue(next.getBooleanExtra("isFromLogo", false));
        assertTrue(logo.get().isFinishing());
    }

    @Test
    public void launchAdShowsAnAdAndItsCloseButtonAfterTwoSeconds() throws Exception {
        MainActivity main = startMain();
        View holder = main.findViewById(R.id.layout_ad_holder);
        View close = main.findViewById(R.id.text_close);
        // The holder shows once an ad has arrived; meanwhile the action bar stays hidden and the
        // close button stays gone.
        waitFor(() -> holder.getVisibility() == View.VISIBLE);
        assertFalse(main.getActionBar().isShowing());
        assertEquals(View.GONE, close.getVisibility());
        pass(2000);
        assertEquals(View.VISIBLE, close.getVisibility());

        // Either of the stub server's two big ads may be the one picked, so both URLs are
        // accepted.
        main.findViewById(R.id.img_ad).performClick();
        String url = shadowOf(main).getNextStartedActivity().getDataString();
        assertTrue(url, url.equals("http://shop.example/concert") || url.equals("http://shop.example/vote"));
        // A tap on the ad hides the overlay at once; the action bar comes back 1000 ms later.
        assertEquals(View.GONE, main.findViewById(R.id.layout_ad).getVisibility());
        pass(1000);
        assertTrue(main.getActionBar().isShowing());
    }

    @Test
    public void backAtLaunchClosesTheAdOverlayAndDoesNotAskToLeave() throws Exception {
        MainActivity main = startMain();
        waitFor(() -> main.findViewById(R.id.layout_ad_holder).getVisibility() == View.VISIBLE);
        // Back while the ad overlay shows only closes it; no leave dialog may appear.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.layout_ad).getVisibility());
        pass(1000);
        assertTrue(main.getActionBar().isShowing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void launchAdOverlayHidesWithoutAds() throws Exception {
        // An empty big-ad list must hide the overlay, just as a failed request does in the next
        // test.
        server.ads.put("big", new JSONArray());
        View ad = startMain().findViewById(R.id.layout_ad);
        waitFor(() -> ad.getVisibility() == View.GONE);
    }

    @Test
    public void launchAdOverlayHidesWhenTheServerFails() throws Exception {
        server.stop();
        View ad = startMain().findViewById(R.id.layout_ad);
        waitFor(() -> ad.getVisibility() == View.GONE);
    }

    /** Banners of one page kind with these periods, opening http://shop.example/{kind}{i}. */
    private void banners(String kind, String image, int... periods) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < periods.length; i++) {
            list.put(new JSONObject().put("id", kind + i).put("image", image)
                    .put("url", "http://shop.example/" + kind + i).put("period", periods[i]));
        }
        server.ads.put(kind, list);
    }

    /**
     * Returns null when tapping the banner starts nothing.
     */
    private static String opens(MainActivity main) {
        main.findViewById(R.id.img_banner).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getDataString();
    }

    @Test
    public void homeBannersCycleByTheirPeriod() throws Exception {
        // Home periods of 2, 3 and 4 s cycle through banners 0, 1 and 2 and wrap back to 0. The
        // passes below match them: after 2000 ms comes banner 1, after 3000 ms banner 2, and after
        // 4000 ms banner 0.
        banners("banner_home", "banner.png", 2, 3, 4);
        banners("banner_else", "ad.png", 2, 3);
        MainActivity main = startMain();
        SimpleDraweeView banner = main.findViewById(R.id.img_banner);
        waitFor(() -> String.valueOf(banner.getController()).contains("/img/banner.png"));
        // The banner view takes the height computed by the application.
        assertEquals(Prt.height_banner, banner.getLayoutParams().height);
        assertEquals("http://shop.example/banner_home0", opens(main));
        pass(2000);
        assertEquals("http://shop.example/banner_home1", opens(main));
        pass(3000);
        assertEquals("http://shop.example/banner_home2", opens(main));
        pass(4000);
        assertEquals("http://shop.example/banner_home0", opens(main));
        pass(4000);
        assertEquals("http://shop.example/banner_home1", opens(main));

        // While the second home banner shows, the other pages' two banners take over and cycle.
        main.switchFragment("abouts");
        // The other pages start again from their own first banner; after 2 s and then 3 s the
        // cycle wraps back to 0.
        waitFor(() -> String.valueOf(banner.getController()).contains("/img/ad.png"));
        assertEquals("http://shop.example/banner_else0", opens(main));
        pass(2000);
        assertEquals("http://shop.example/banner_else1", opens(main));
        pass(3000);
        assertEquals("http://shop.example/banner_else0", opens(main));
    }

    @Test
    public void otherPagesAskTheirBannersAndNoneGivesTheDefault() throws Exception {
        // With no banners for the other pages, they fall back to the default asset. It must stay
        // in place after 8000 ms, and a tap on it opens nothing.
        server.ads.put("banner_else", new JSONArray());
        MainActivity main = startMain();
        SimpleDraweeView banner = main.findViewById(R.id.img_banner);
        waitFor(() -> String.valueOf(banner.getController()).contains("/img/banner.png"));
        main.switchFragment("abouts");
        waitFor(() -> String.valueOf(banner.getController()).contains("asset:///banner_default.gif"));
        pass(8000);
        assertTrue(String.valueOf(banner.getController()).contains("asset:///banner_default.gif"));
        assertNull(opens(main));
    }

    @Test
    public void bigAdScreenShowsTheAdThenItsCloseButtonWhichCloses() throws Exception {
        // The first big ad, as JSON, is handed to the screen in the "item" extra.
        String item = new JSONArray(get(server, "/ad/big")).getJSONObject(0).toString();
        ActivityController<BigADActivity> ad = Robolectric.buildActivity(BigADActivity.class,
                new Intent().putExtra("item", item)).setup();
        View image = ad.get().findViewById(R.id.img_ad);
        View close = ad.get().findViewById(R.id.text_close);
        // A click listener on the image marks the ad as loaded.
        waitFor(image::hasOnClickListeners);
        // Here the close button starts INVISIBLE, unlike the launch overlay's GONE, and shows
        // after 2000 ms.
        assertEquals(View.INVISIBLE, close.getVisibility());
        pass(2000);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(ad.get().isFinishing());
    }
}
