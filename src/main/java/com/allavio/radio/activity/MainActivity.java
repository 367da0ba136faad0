/*
 * Hosts the app's single main screen: a fragment container driven by a navigation drawer, a
 * rotating ad banner and a full-screen "big" ad overlay, plus push-message registration. onCreate
 * shows the home fragment, then handleIntent either opens a fragment from a push payload or shows
 * the big ad. Drawer picks go through switchFragment to openFragment (kept on the back stack) or
 * replaceFragment (not kept). The banner cycle shares adBannerArray, index, mInterval and mHandler
 * among mRunnable, setBannerView and startAd/stopAd, and the pause/resume callbacks stop and
 * restart it. When push is enabled, chkGCM fetches a Firebase token, posts it to the server and
 * subscribes to two topics.
 */
package com.allavio.radio.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.orhanobut.logger.Logger;
import com.allavio.radio.Prt;
import com.allavio.radio.R;
import com.allavio.radio.fragment.AboutsFragment;
import com.allavio.radio.fragment.HomeFragment;
import com.allavio.radio.fragment.NavigationDrawerFragment;
import com.allavio.radio.fragment.NewsFragment;
import com.allavio.radio.fragment.ProgramPagerFragment;
import com.allavio.radio.fragment.ReaderFragment;
import com.allavio.radio.fragment.SettingFragment;
import com.allavio.radio.fragment.TimerMenuFragment;
import com.allavio.radio.service.OnAirPlayerService;
import com.allavio.radio.util.ApiArrayCallback;
import com.allavio.radio.util.ApiCallback;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the drawer callback so drawer selections arrive at switchFragment, and owns the
 * shared fragment container R.id.container.
 */
public class MainActivity extends FragmentActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Request code passed to the Play services error dialog, so the activity can tell that
     * dialog's result apart from others.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;
    static final String TAG = MainActivity.class.getSimpleName();
    public static final String ARG_EPISODE = "episode";
    /**
     * type holds the last intent's "type" extra, normalised to an empty string when the extra is
     * absent.
     */
    private String type, TAG_PLAYFRAGMENT = "playFragmentTag";
    private AQuery aq;
    private Fragment mActivityDirectFragment;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private Handler mHandler;
    public static final String NOTIFICATION_AOD = "aod";
    public static final String NOTIFICATION_ONAIR = "onAir";
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private Prt prt;
    Context context;
    /**
     * Current banner list; each banner response replaces it, and mRunnable reads from it by
     * position.
     */
    private JSONArray adBannerArray;
    String regid;
    SharedPreferences prefs;
    /**
     * Guards LocalBroadcastManager registration so onResume never registers the receiver twice;
     * onPause clears it.
     */
    private boolean isReceiverRegistered;
    /**
     * Remembers whether the last banner request was for the home page; getAdBannerList only
     * fetches when this changes.
     */
    private boolean isLastAdPageIsHome;
    /**
     * mInterval is the delay in ms before the next banner; 4000 applies until a banner item
     * supplies its own period. index is the next position to show, index_current the one shown
     * last.
     */
    private int mInterval = 4000, index = 0, index_current = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco has to be initialised before setContentView, because the layout inflates
        // SimpleDraweeView banners that need it.
        Fresco.initialize(this);
        setContentView(R.layout.activity_main);
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken =
                        sharedPreferences.getBoolean("sentTokenToServer", false);

            }
        };
        context = getApplicationContext();
        aq = new AQuery(this);
        prt = (Prt) getApplicationContext();
        // The drawer comes from the framework fragment manager, while the content fragments below
        // use the support manager.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();
        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        // Overrides the activity title just read above, so restoreActionBar shows this fixed text
        // until a drawer pick or setActionBar changes it.
        mTitle = "愛樂電台";
        Prt.isOnAirLoading = false;
        // Forwards the launching intent's "alarm" and "isFromLogo" flags to the home fragment;
        // either is false when the extra is missing.
        final Bundle bundle = new Bundle();
        bundle.putBoolean("alarm", getIntent().getBooleanExtra("alarm", false));
        bundle.putBoolean("isFromLogo", getIntent().getBooleanExtra("isFromLogo", false));
        replaceFragment(new HomeFragment().newInstance(bundle));
        // The big ad overlay starts hidden. handleIntent below may make it visible again through
        // getAdBigList.
        aq.id(R.id.layout_ad).gone();
        adBannerArray = new JSONArray();
        // Created before any banner work, so startAd and stopAd have a handler to post to; both
        // also skip when it is null.
        mHandler = new Handler();
        handleIntent(getIntent());
        isLastAdPageIsHome = false;
        // Push registration runs only when the "push" flag in the "setting" preferences is true,
        // which is the default when it was never saved.
        SharedPreferences settings = getSharedPreferences("setting", 0);
        boolean push_settings = settings.getBoolean("push", true);
        if (push_settings) {
            chkGCM();
        }
    }

    /*
    * cycles the ad banner to the next item
    * */
    Runnable mRunnable = new Runnable() {
        // Does not repost itself: setBannerView restarts the timer, so each shown item schedules
        // the next. With three items, after the response shows item 0 and sets index to 1, runs
        // show 1, then 2, then index wraps 3 to 0. With one item or none, nothing is shown and the
        // cycle stops.
        public void run() {
            Logger.d("mRunnable " + index);
            if (adBannerArray.length() > 1) {
                try {
                    index_current = index;
                    JSONObject object = adBannerArray.getJSONObject(index_current);
                    setBannerView(object);
                    index++;
                    if (index == adBannerArray.length()) {
                        index = 0;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * handle intent and data from notification
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Runs from onCreate and onNewIntent. A push intent ("GCM" true) is handed over entirely;
     * otherwise an "onAir" type returns to the home fragment and any other type, including none,
     * shows the big ad.
     */
    private void handleIntent(Intent intent) {
        type = intent.getStringExtra("type");
        if (type == null) {
            type = "";
        }
        Logger.d("handleIntent type:" + type);
        boolean isGCM = intent.getBooleanExtra("GCM", false);
        Log.d(TAG, "isGCM " + isGCM);
        if (isGCM) {
            handleGCMIntent(intent);
            return;
        } else {
            if (type.equals(NOTIFICATION_ONAIR)) {
                replaceFragment(new HomeFragment().newInstance(new Bundle()));
            } else {
                getAdBigList();
            }
        }
        //get CPU
        String abis = "";
        // On API 21 and later, and only when the manufacturer string passes this check, the 64-bit
        // and 32-bit ABI lists are logged as well; the primary CPU ABI is logged on every device.
        if (Build.VERSION.SDK_INT >= 21 && !Build.MANUFACTURER.contains("asus")) {
            List<String> abis_64 = Arrays.asList(android.os.Build.SUPPORTED_64_BIT_ABIS);
            List<String> abis_32 = Arrays.asList(android.os.Build.SUPPORTED_32_BIT_ABIS);
            Logger.d("arm64 build:" + abis_64.toString() + " " + abis_64.size());
            Logger.d("arm32 build:" + abis_32.toString() + " " + abis_32.size());
            abis = "64:" + abis_64.toString() + " 32:" + abis_32.toString();
        }
        List<String> abis_arm = Arrays.asList(android.os.Build.CPU_ABI);
        Logger.d("arm build:" + abis_arm.toString());
        abis += abis_arm.toString();
    }

    private void handleGCMIntent(Intent intent) {
        try {
            // The "data" extra is a JSON string; a parse failure is only printed and no fragment
            // opens.
            String data = intent.getStringExtra("data");
            JSONObject dataObj = new JSONObject(data);
            Log.d(TAG, "handleGCMIntent dataObj:" + dataObj);
            String gcm_type = dataObj.optString("type");
            Bundle bundle = new Bundle();
            bundle.putBoolean("isGCM", true);
            bundle.putString("type_gcm", gcm_type);
            // Only "POST_MESSAGE" is handled: it opens the reader with the post id on the back
            // stack. Other types leave the screen as it is.
            switch (gcm_type) {
                case "POST_MESSAGE":
                    bundle.putString("postId", dataObj.optString("postId"));
                    openFragment(new ReaderFragment().newInstance(bundle));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(String tag) {
        switchFragment(tag);
    }

    /**
     * The tag doubles as the screen title through mTitle. Tags that are not listed, such as a home
     * entry, clear the back stack and show a fresh home fragment.
     */
    public void switchFragment(String tag) {
        mTitle = tag;
        Bundle bundle = new Bundle();
        bundle.putString("tag", tag);
        Logger.d("switchFragment");
        switch (tag) {
            // The program, timer, setting and about screens get an empty bundle, so the "tag"
            // value above reaches only the news-style screens.
            case "program":
                openFragment(new ProgramPagerFragment().newInstance(new Bundle()));
                break;
            // All three news-style tags open NewsFragment and differ only in "page_id":
            // "activity", "arts" or "product".
            case "news":
                bundle.putString("page_id", "activity");
                openFragment(NewsFragment.newInstance(bundle));
                break;
            case "arts_news":
                bundle.putString("page_id", "arts");
                openFragment(NewsFragment.newInstance(bundle));
                break;
            case "shopping":
                bundle.putString("page_id", "product");
                openFragment(NewsFragment.newInstance(bundle));
                break;
            case "timer":
                openFragment(new TimerMenuFragment().newInstance(new Bundle()));
                break;
            case "setting":
                openFragment(new SettingFragment().newInstance(new Bundle()));
                break;
            case "abouts":
                openFragment(new AboutsFragment().newInstance(new Bundle()));
                break;
            default:
                // POP_BACK_STACK_INCLUSIVE with a null name pops every entry, so Back from the new
                // home screen reaches onBackPressed with an empty stack.
                getSupportFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
                replaceFragment(new HomeFragment().newInstance(new Bundle()));
                break;
        }
    }

    /**
     * Adds the transaction to the back stack, so Back returns to the previous fragment.
     * commitAllowingStateLoss lets this run after onSaveInstanceState without throwing, at the
     * cost of the change possibly not being restored.
     */
    public void openFragment(Fragment fragment) {
        Logger.d("openFragment");
        mActivityDirectFragment = fragment;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.addToBackStack(null);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commitAllowingStateLoss();
    }

    /**
     * Same as the one-argument version but registers the fragment under a tag, so it can later be
     * found by findFragmentByTag.
     */
    public void openFragment(Fragment fragment, String TAG) {
        Logger.d("openFragment");
        mActivityDirectFragment = fragment;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment, TAG);
        ft.addToBackStack(null);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commitAllowingStateLoss();
    }

    /**
     * Unlike openFragment, nothing is added to the back stack, so the replaced fragment cannot be
     * returned to with Back.
     */
    public void replaceFragment(Fragment fragment) {
        Logger.d("replaceFragment");
        mActivityDirectFragment = fragment;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commitAllowingStateLoss();
    }

    /**
     * Stores the title in mTitle as well, so a later restoreActionBar, for example after the menu
     * is rebuilt, shows it again. Nothing happens when there is no action bar.
     */
    public void setActionBar(String title) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            mTitle = title;
            actionBar.setTitle(title);
        }
    }

    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(mTitle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything keeps the action bar free of items while the
        // drawer is closed.
        if (mNavigationDrawerFragment!=null && !mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void setDrawerIndicatorEnabled(boolean enabled) {
        mNavigationDrawerFragment.setDrawerIndicatorEnabled(enabled);
    }


    public void getAdBannerList(final boolean isHomePage) {
        // A call for the same page kind as last time keeps the current list and cycle. Because the
        // flag starts false, the first request that fetches is one for the home page.
        if (isLastAdPageIsHome == isHomePage) return;
        else isLastAdPageIsHome = isHomePage;
        // The query flag picks the list: page_home for the home page, page_else for every other
        // page.
        String url = Prt.PRT_SERVER + "/ad/banner?page_home=true";
        if (!isHomePage) {
            url = Prt.PRT_SERVER + "/ad/banner?page_else=true";
        }

        Logger.d("queryUrl " + url);
        // Responses may come from AQuery's cache for up to Prt.EXPIRE_TIME before the server is
        // asked again.
        aq.ajax(url, JSONArray.class, Prt.EXPIRE_TIME, new ApiArrayCallback(MainActivity.this) {
            @Override
            public void onSuccess(String url, JSONArray array, AjaxStatus status) {
                // An empty list ends the previous list's cycle. Item 0 shows now, so the next run
                // shows item 1.
                adBannerArray = array;
                index = 1;
                if (array.length() > 0) {
                    setBannerView(adBannerArray.optJSONObject(0));
                } else {
                    // Removing the click listener keeps a tap on the default image from opening
                    // the previous list's link.
                    aq.id(R.id.img_banner).clicked(null);
                    setBannerDefaultView();
                }
            }

            @Override
            public void onApiError(int statusCode, String errorMsg) {
                super.onApiError(statusCode, errorMsg);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private void setBannerDefaultView() {
        // The fallback banner is an animated GIF bundled in assets, loaded through Fresco with
        // autoplay enabled.
        Uri uri = Uri.parse("asset:///banner_default.gif");
        SimpleDraweeView draweeView = (SimpleDraweeView) aq.id(R.id.img_banner).getView();
        DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).build();
        draweeView.setController(controller);
    }

    private void setBannerView(final JSONObject item) {
        // Forces the banner height to Prt.height_banner before loading the new image.
        aq.id(R.id.img_banner).height(Prt.height_banner, false);
        logADShow(item);
        String bannerUrl = item.optString("image_banner");
        Uri uri = Uri.parse(bannerUrl);
        SimpleDraweeView draweeView = (SimpleDraweeView) findViewById(R.id.img_banner);
        DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).build();
        draweeView.setController(controller);
        // Each call swaps in a listener bound to this item, so a tap always opens the link of the
        // banner currently shown.
        aq.id(R.id.img_banner).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logADClicked(item);
                String url = item.optString("url");
                Uri uri = Uri.parse(url);
                // Create the intent with the action and data
                Intent opencustomtab = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(opencustomtab);
            }
        });
        // The item's "period" is in seconds: 5 gives a 5000 ms delay. A missing period makes
        // optInt return 0, so the next item is posted with no delay.
        mInterval = item.optInt("period") * 1000;
        // Stopping first drops any pending run, so only the new interval applies.
        stopAd();
        startAd();
    }

    public void stopAd() {
        if (mHandler != null && mRunnable != null)
            mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Removing before posting keeps at most one pending run of mRunnable, however often this is
     * called.
     */
    public void startAd() {
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, mInterval);
        }
    }

    @Override
    protected void onPause() {
        // Stops the banner cycle and drops the registration receiver while the activity is not in
        // the foreground; onResume restores both.
        stopAd();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reposts the banner run using the last mInterval. With one item or none, the run does
        // nothing and the cycle stays stopped.
        startAd();
        super.onResume();
        registerReceiver();
    }

    private void registerReceiver() {
        if (!isReceiverRegistered) {
            // Listens only for the local "registrationComplete" broadcast.
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("registrationComplete"));
            isReceiverRegistered = true;
        }
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // A user-fixable problem shows Google's resolution dialog; any other error closes the
        // activity. Both cases return false, so chkGCM skips token registration.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    public void chkGCM() {
        if (!checkPlayServices()) {
            return;
        }
        // The token arrives asynchronously. regid is set before sendRegistrationIdToBackend runs,
        // because that method reads the field rather than taking a parameter.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }
                        // Get new Instance ID token
                        regid = task.getResult().getToken();
                        Log.d(TAG,"FCM regid received");
                        sendRegistrationIdToBackend();
                        subscribeDriverTopic();
                    }
                });
    }

    /**
     * Posts a JSON body with "token", "platform" and "device_id" to the server's /device endpoint.
     * JSON and encoding errors are only printed, and nothing is retried.
     */
    private void sendRegistrationIdToBackend() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("token", regid);
            obj.put("platform", "android");
            obj.put("device_id", getMacAddr());
            // Encoding the body explicitly as UTF-8 and setting the content type makes the server
            // receive JSON rather than form fields.
            StringEntity se = new StringEntity(obj.toString(), "UTF-8");
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(AQuery.POST_ENTITY, se);
            String url = Prt.PRT_SERVER + "/device";
            Log.d(TAG, "putUserData queryUrl " + url);

            AjaxCallback callback = new ApiCallback(MainActivity.this) {
                @Override
                public void onSuccess(String url, JSONObject object, AjaxStatus status) {
                    com.orhanobut.logger.Logger.json(object.toString());
                }

                @Override
                public void onApiError(int statusCode, String errorMsg) {
                    super.onApiError(statusCode, errorMsg);
                }

                @Override
                public void onFinish() {
                }
            }.method(AQuery.METHOD_POST);
            aq.ajax(url, params, JSONObject.class, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the address reported by WifiManager's current connection info and returns it unchanged
     * for use as the device id.
     */
    private String getMacAddr() {
        WifiManager wifiMan = (WifiManager) this.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        String macAddress = wifiInfo.getMacAddress();
        Logger.d("mac addr: "+macAddress);
        return macAddress;
    }

    /**
     * Subscribes to two topics independently. Each outcome is only logged, so a failed
     * subscription is not retried here.
     */
    public void subscribeDriverTopic() {
        FirebaseMessaging.getInstance().subscribeToTopic("prt_real_time_online")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String msg = task.isSuccessful()?
                                "subscribeTopic prt_real_time_online success": "subscribeTopic prt_real_time_online failed";
                        Log.d(TAG, msg);
                    }
                });
        FirebaseMessaging.getInstance().subscribeToTopic("fcm_prt_notification")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String msg = task.isSuccessful()?
                                "subscribeTopic fcm_prt_notification success": "subscribeTopic fcm_prt_notification failed";
                        Log.d(TAG, msg);
                    }
                });
    }


    /**
     * Replaces the whole window content (android.R.id.content) rather than R.id.container, without
     * a back stack entry. commit() throws if called after the activity state is saved.
     */
    private void startFragment(Fragment fragment, String TAG) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, fragment, TAG);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    private void logADClicked(final JSONObject object) {
    }

    private void logADShow(final JSONObject object) {
    }

    /*
     * banner_home, banner_else or big_ad
     * */
    private String getCategoryId(JSONObject object) {
        // An item flagged "big" always maps to "big_ad". Otherwise the category follows the last
        // banner page kind recorded by getAdBannerList.
        if (object.optBoolean("big")) {
            return "big_ad";
        } else if (isLastAdPageIsHome) {
            return "banner_home";
        } else {
            return "banner_else";
        }
    }

    /*
        id_title
     */
    private String getlabelId(JSONObject object) {
        // Joins id and title with an underscore, so id 12 and title "Jazz" give "12_Jazz".
        return object.optString("id") + "_" + object.optString("title");
    }

    private void getAdBigList() {
        // The overlay becomes visible at once, but its image holder stays hidden until setAdView
        // has a loaded bitmap. An empty list or an error hides the overlay again.
        aq.id(R.id.layout_ad).visible();
        aq.id(R.id.layout_ad_holder).gone();
        String url = Prt.PRT_SERVER + "/ad/big";
        Logger.d("queryUrl " + url);
        aq.ajax(url, JSONArray.class, Prt.EXPIRE_TIME, new ApiArrayCallback(MainActivity.this) {
            @Override
            public void onSuccess(String url, JSONArray array, AjaxStatus status) {
                int size = array.length();
                if (size > 0) {
                    // Picks one item at random; with size 3, nextInt returns 0, 1 or 2.
                    int index = new Random().nextInt(size);
                    Logger.d("size:" + size + " index:" + index);
                    JSONObject object = array.optJSONObject(index);
                    Logger.d("getAdBigList item:" + object);
                    setAdView(object);
                } else {
                    aq.id(R.id.layout_ad).gone();
                }
            }

            @Override
            public void onApiError(int statusCode, String errorMsg) {
                super.onApiError(statusCode, errorMsg);
                aq.id(R.id.layout_ad).gone();
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private void setAdView(final JSONObject item) {
        Logger.d("bigad:" + item.optString("title") + " " + item.optString("image_big"));
        // Glide center-crops the bitmap into img_ad. Everything below runs only once the image has
        // loaded, so a failed load leaves the holder hidden.
        Glide.with(this).load(item.optString("image_big")).asBitmap().centerCrop().into(new BitmapImageViewTarget(aq.id(R.id.img_ad).getImageView()) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                super.onResourceReady(resource, glideAnimation);
                // Tapping the ad closes the overlay, restores the action bar and opens the item's
                // "url" with an ACTION_VIEW intent.
                aq.id(R.id.img_ad).image(resource).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logADClicked(item);
                        aq.id(R.id.layout_ad).gone();
                        getActionBar().show();
                        String url = item.optString("url");
                        Uri uri = Uri.parse(url);
                        // Create the intent with the action and data
                        Intent opencustomtab = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(opencustomtab);
                    }
                });
                aq.id(R.id.layout_ad).visible();
                // The action bar is hidden while the overlay covers the screen; each way of
                // closing it calls show() again.
                getActionBar().hide();
                aq.id(R.id.layout_ad_holder).visible();
                // The close label stays hidden until showCloseBtn reveals it two seconds later.
                aq.id(R.id.text_close).gone();
                showCloseBtn();
                logADShow(item);
            }
        });
    }

    private void showCloseBtn() {
        // Uses its own new Handler rather than mHandler, so stopAd does not cancel this delayed
        // reveal.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                aq.id(R.id.text_close).animate(R.anim.fade_in).visible().clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        aq.id(R.id.layout_ad).gone();
                        getActionBar().show();
                    }
                });
            }
        }, 2000L);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "getBackStackEntryCount:" + getSupportFragmentManager().getBackStackEntryCount());

        // layout_ad becomes visible as soon as getAdBigList starts, so the overlay counts as
        // showing even while its image is still loading.
        boolean adShowing = aq.id(R.id.layout_ad).getView().getVisibility() == View.VISIBLE;
        // With an empty back stack, Back asks to leave, unless the big ad overlay is showing.
        if (getSupportFragmentManager().getBackStackEntryCount() < 1 && !adShowing) {
            showLeaveDialog();
            return;
        }
        // A visible overlay takes the first Back press. The fragment is popped, or the leave
        // dialog shown, only on a later press.
        if (adShowing) {
            aq.id(R.id.layout_ad).gone();
            getActionBar().show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Confirming stops the app-level timer, pauses playback and finishes the activity; cancelling
     * only closes the dialog.
     */
    private void showLeaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage("確定退出樂997?").setIcon(R.drawable.logo)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prt.stopTimer();
                        pauseRadio();
                        finish();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onDestroy() {
        // Topic unsubscription is handed to the application object before the activity is torn
        // down.
        unScribeChannel();
        super.onDestroy();
    }

    private void unScribeChannel() {
        prt.unSubscribeDriverTopic();
    }

    public void pauseRadio() {
        // Sends the "pause" command intent through stopService, which stops the OnAirPlayerService
        // playback service.
        stopService(new Intent(this, OnAirPlayerService.class).putExtra("cmd", "pause"));
    }

}
