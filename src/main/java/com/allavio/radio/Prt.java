/*
 * Application subclass that sets up shared state when the process starts. It copies settings from
 * PrtConfig into static fields, sets up logging and the image loader, works out layout heights
 * from the screen width, and cancels any pending sleep timer. It keeps an in-memory JSON cache
 * keyed by path. Alarm slots are stored as a JSON array in the "alarm" preferences: setAlarmData
 * writes one slot, and setAlarmManager or initAlarmManager read the slots back to schedule or
 * cancel broadcasts to AlarmReceiver. Other helpers check whether OnAirPlayerService is running,
 * cache package info for version lookups, and unsubscribe from a messaging topic.
 */
package com.allavio.radio;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.allavio.radio.receiver.AlarmReceiver;
import com.allavio.radio.receiver.TimerReceiver;
import com.allavio.radio.service.OnAirPlayerService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Prt extends Application {
    protected static final String TAG = Prt.class.getSimpleName();
    private static final String PROPERTY_ID = "UA-00000000-0";
    public static String PRT_SERVER;
    public static String SENDER_ID;

    /**
     * Set from PrtConfig in onCreate and used as the AQuery cache lifetime in milliseconds.
     */
    public static long EXPIRE_TIME;//10 minute
    /**
     * The height fields are pixel sizes filled by getHeightSetting during onCreate; they read as
     * zero until then.
     */
    public static int height_home_header;
    public static int height_news_big;
    public static int height_news_small;
    public static int height_banner;
    public static int height_news_text;
    public static String PLAYER_STATUS_ACTION = "PLAYER_STATUS_ACTION";
    public static boolean isOnAirPause = false;
    public static boolean isOnAirLoading = false;
    /**
     * Request code that stopTimer uses to match the timer PendingIntent. A timer scheduled with
     * another code or receiver would not be cancelled.
     */
    public static int TIMER_ID = 100;
    private int episodeIndex;
    private SharedPreferences settings;
    /**
     * Cache held only in memory, so its contents are lost when the process ends.
     */
    private JSONObject dataAll;
    SharedPreferences settingAlarm;
    PackageInfo packageInfo;

    @Override
    public void onCreate() {
        super.onCreate();

        // These statics are assigned here because Application.onCreate runs before any activity of
        // the app, which then reads them directly.
        PRT_SERVER = PrtConfig.SERVER_URL;
        SENDER_ID = PrtConfig.SENDER_ID;
        EXPIRE_TIME = PrtConfig.EXPIRE_TIME;
        Logger.addLogAdapter(new AndroidLogAdapter());
        Logger.d("PrtConfig:" + PRT_SERVER + " " + SENDER_ID + " " + EXPIRE_TIME);
        dataAll = new JSONObject();
        // One placeholder image is used for loading, failure and an empty URI, and images are
        // cached both in memory and on disc.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic_set_s)
                .showImageOnFail(R.drawable.pic_set_s)
                .showImageForEmptyUri(R.drawable.pic_set_s)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        // 5 MB memory cache, 10 MB disc cache, three loader threads.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .memoryCacheSize(5 * 1024 * 1024)
                .discCacheSize(10 * 1024 * 1024)
                .threadPoolSize(3)
                .build();
        // The loader must be initialised before any ImageLoader display call.
        ImageLoader.getInstance().init(config);
        getHeightSetting();
        // Clears any timer alarm and its stored stop time, so a freshly started process has no
        // sleep timer.
        stopTimer();
    }

    private void getHeightSetting() {
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float width = metrics.widthPixels;
        float height = metrics.heightPixels;
        Logger.d("@width,height:" + width + "," + height);
        // Sizes scale from a 1080 px wide reference. On a 720 px screen the header is 720/1080*770
        // = 513.3, cut to 513; big news is 426 and small news 186.
        height_home_header = (int) ((width / 1080.0) * 770);
        height_news_big = (int) ((width / 1080.0) * 640);
        height_news_small = (int) ((width / 1080.0) * 280);
        // The banner uses a 640 px reference: 720/640*100 = 112.5, cut to 112.
        height_banner = (int) ((width / 640.0) * 100);
        // Fixed at 93 dp rather than scaled with width, e.g. 186 px at density 2.0.
        height_news_text = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 93, getApplicationContext().getResources().getDisplayMetrics());
        Logger.d("Prt.height_home_header:" + height_home_header);
        Logger.d("Prt.height_news_big:" + height_news_big);
        Logger.d("Prt.height_news_small:" + height_news_small);
        Logger.d("Prt.height_banner:" + height_banner + " width:" + width);
        Logger.d("Prt.height_news_text:" + height_news_text);
    }


    public void setData(String path, JSONArray data) {

        try {
            // Replaces any array already stored under the same path.
            dataAll.put(path, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONArray getData(String path) {
        // Returns null when the path is absent or its value is not an array.
        return dataAll.optJSONArray(path);
    }

    public JSONArray getAlarmDataArray() {
        SharedPreferences settingAlarm = getSharedPreferences("alarm", Context.MODE_PRIVATE);
        JSONArray dataArray = new JSONArray();
        try {
            // A missing "data" key defaults to "[]". A parse failure leaves dataArray as the empty
            // array created above.
            dataArray = new JSONArray(settingAlarm.getString("data", new JSONArray().toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On first run or after a parse failure the caller gets five empty slots. These are not
        // saved until setAlarmData writes. An empty slot has no "isChecked", so setAlarmManager
        // cancels it.
        if (dataArray.length() == 0) {
            for (int i = 0; i < 5; i++) {
                dataArray.put(new JSONObject());
            }
        }
        Logger.d("getAlarmDataArray dataArray:" + dataArray);
        return dataArray;
    }

    public void setAlarmData(int p, JSONObject data) {
        SharedPreferences settingAlarm = getSharedPreferences("alarm", Context.MODE_PRIVATE);
        // Reloads the stored array so the other slots keep their values.
        JSONArray dataArray = getAlarmDataArray();
        try {
            // Replaces index p, then writes the whole array back with apply, which saves
            // asynchronously.
            dataArray = dataArray.put(p, data);
            settingAlarm.edit().putString("data", dataArray.toString()).apply();
            Logger.d("setAlarmData:" + data + " dataArray:" + dataArray.toString() + " position:" + p);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void initAlarmManager() {
        // Each setAlarmManager call rereads preferences, so every slot is scheduled from its saved
        // state.
        JSONArray alarmDataArray = getAlarmDataArray();
        for (int i = 0; i < alarmDataArray.length(); i++) {
            setAlarmManager(i);
        }
    }

    /**
     * Each slot gets request code 1000 + p, so its PendingIntent is distinct from the other slots
     * and from TIMER_ID. Rescheduling a slot replaces its alarm, and cancel finds it. It is not
     * one-shot, so a repeating alarm can send it again on each later day.
     */
    public void setAlarmManager(int p) {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.putExtra("position", p);
        // set by time
        PendingIntent pi = PendingIntent.getBroadcast(this, 1000 + p, intent, PendingIntent.FLAG_IMMUTABLE);

        JSONObject alarmData = getAlarmDataArray().optJSONObject(p);
        // A missing time reads as 0, which counts as past and is moved forward by whole days.
        long time = alarmData.optLong("time");
        long setTime = time;
        long now = System.currentTimeMillis();
        // Example: a time of 07:00 three days ago with now at 12:00 today. The gap is 3 days 5 h,
        // the division gives 3, plus 1 makes 4 days, so the alarm is set for 07:00 tomorrow.
        if (now > time) {
            // move a past time forward to the next day it falls on
            setTime = time + ((now - time) / AlarmManager.INTERVAL_DAY + 1) * AlarmManager.INTERVAL_DAY;
        }

        Logger.d("AlarmReceiver position:" + p + " time:" + setTime + " isChecked:" + alarmData.optBoolean("isChecked") + " isRepeat:" + isRepeat(alarmData));
        if (alarmData.optBoolean("isChecked")) {
            // A slot with any day flag set repeats every day at setTime. Otherwise it fires once,
            // exactly.
            if (isRepeat(alarmData)) {
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, setTime, AlarmManager.INTERVAL_DAY, pi);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, setTime, pi);
            }
        } else {
            // Cancel matches on the same receiver and request code, so unchecking a slot removes
            // whichever alarm it had.
            am.cancel(pi);
        }
    }

    /**
     * True when any of the keys "1" through "7" is true; missing keys count as false.
     */
    private boolean isRepeat(JSONObject alarmData) {
        boolean r = false;
        for (int i = 1; i < 8; i++) {
            if (alarmData.optBoolean(String.valueOf(i))) {
                r = true;
            }
        }
        return r;
    }


    public boolean isOnAirServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name across the running services the system reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (OnAirPlayerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        // Looked up once and then reused for the object's lifetime.
        if (packageInfo == null) {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        return packageInfo;
    }

    public String getVersionName() {
        try {
            return getPackageInfo().versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to "unknown", while getVersionCode falls back to -1, so callers always
            // receive a value.
            return "unknown";
        }
    }

    public int getVersionCode() {
        try {
            return getPackageInfo().versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public void stopTimer() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent i = new Intent(getBaseContext(), TimerReceiver.class);
        // Only the component and request code need to match the scheduled intent for cancel to
        // find it.
        PendingIntent pi = PendingIntent.getBroadcast(getBaseContext(), TIMER_ID, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
        // Clears the saved stop time together with the alarm, so the two do not disagree.
        getSharedPreferences("timer", Context.MODE_PRIVATE).edit().remove("stopTime").apply();

    }

    public void unSubscribeDriverTopic() {
        // Runs asynchronously; the outcome is only logged.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("prt_real_time_online")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        String msg = "unsubscribeFromTopic DRIVER_SYSTEM_MESSAGE success";
                        if (!task.isSuccessful()) {
                            msg = "unsubscribeFromTopic DRIVER_SYSTEM_MESSAGE failed";
                        }
                        Log.d(TAG, msg);
                    }
                });
    }


}
