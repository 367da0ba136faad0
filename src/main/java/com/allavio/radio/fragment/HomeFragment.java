/*
 * Drives the home screen: a news list under a header that shows the program on air, the current
 * song and a play/pause control for a live stream run by OnAirPlayerService. onViewCreated decides
 * whether to start playback on its own, adds the header, then fires three AQuery requests for news
 * posts, the day's program schedule and the real-time song. Playback commands go to the service by
 * intent, and UpdatePlayControl and UpdateSongInfo events, received between onStart and onStop,
 * switch the header between its play and pause states. updateHeaderData picks the on-air program
 * from programArray, and settings must be loaded before addHeaderView runs.
 */
package com.allavio.radio.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orhanobut.logger.Logger;
import com.allavio.radio.Prt;
import com.allavio.radio.R;
import com.allavio.radio.activity.MainActivity;
import com.allavio.radio.adapter.NewsAdapter;
import com.allavio.radio.event.UpdatePlayControl;
import com.allavio.radio.event.UpdateSongInfo;
import com.allavio.radio.service.OnAirPlayerService;
import com.allavio.radio.util.ApiArrayCallback;
import com.allavio.radio.util.ApiCallback;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends ListFragment {
    static final String TAG = HomeFragment.class.getSimpleName();


    /**
     * Application object cast from the application context; it holds the news array cached under
     * "home" and the shared playback flags read here.
     */
    private Prt prt;

    /**
     * Bound to the fragment's root view; used for the progress bar, the loading spinner and all
     * network requests.
     */
    private AQuery aq;
    /**
     * Bound to the list header inflated in addHeaderView and null until that method runs, so the
     * header updates in callbacks need it to have run first.
     */
    private AQuery headerAq;
    private NewsAdapter adapter;
    private JSONArray dataArray;
    private MediaPlayer mp;

    /**
     * Program shown in the header; it starts as an empty object, so the header texts stay empty
     * until updateHeaderData finds a match, and it keeps its last value when nothing matches.
     */
    private JSONObject item_onair;
    /**
     * Today's schedule, with tomorrow's entries appended from 23:00 on; it is replaced on each
     * getProgramList call and sent to the service with the play and notification commands.
     */
    private JSONArray programArray;
    private String ip;
    private ImageLoader imageLoader;
    private SharedPreferences settings;
    /**
     * True while the animated now-playing GIF runs, so setPauseBtn starts it only once per play
     * phase.
     */
    private boolean isPlaying;
    /**
     * Read from the "alarm" argument; on the first view creation it triggers a delayed playRadio
     * and is then cleared.
     */
    private boolean isFromAlarm;
    /**
     * Read from the "isFromLogo" argument; it starts playback on the first view creation only when
     * the "auto_play" setting is on.
     */
    private boolean isFromLogo;


    /**
     * Returns a new HomeFragment that carries the arguments and leaves this instance untouched,
     * which is why callers write new HomeFragment().newInstance(args).
     */
    public Fragment newInstance(Bundle arguments) {
        HomeFragment f = new HomeFragment();
        f.setArguments(arguments);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("onCreate");
        prt = (Prt) getActivity().getApplicationContext();

        imageLoader = ImageLoader.getInstance();

        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        // getArguments must be non-null here; an empty Bundle yields false for both flags.
        isFromAlarm = arguments.getBoolean("alarm", false);
        isFromLogo = arguments.getBoolean("isFromLogo", false);

        item_onair = new JSONObject();
        programArray = new JSONArray();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_news, container, false);
        aq = new AQuery(v);
        aq.id(R.id.progressBar).invisible();
        // The animation state belongs to the header of this view, so each new view starts with it
        // off.
        isPlaying = false;
        return v;
    }

    /**
     * Builds the header, wires a click on it to open SongListFragment with the current program's
     * JSON, and sets the play button. When auto-play is on and playback is not paused it shows the
     * spinner instead and waits for an event to replace it. It ends by installing a fresh empty
     * NewsAdapter, so the header is added before any adapter.
     */
    private void addHeaderView() {
        // header
        View header = View.inflate(getActivity(), R.layout.fragment_home_header, null);
        headerAq = new AQuery(header);

        headerAq.id(R.id.holder_song).gone();
        // The header is not selectable and sits at list position 0, which onListItemClick skips.
        getListView().addHeaderView(header, null, false);

        headerAq.id(R.id.root).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("data", item_onair.toString());
                ((MainActivity) getActivity()).openFragment(new SongListFragment().newInstance(args));
            }
        });
        setPlayBtn();
        Logger.d("Prt.isOnAirPause:" + Prt.isOnAirPause);
        if (settings.getBoolean("auto_play", true) && !(Prt.isOnAirPause)) {
            headerAq.id(R.id.img_play).invisible();
            headerAq.id(R.id.pb).visible();
        }
        adapter = new NewsAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Must run before addHeaderView, which reads "auto_play" from these preferences.
        settings =  getActivity().getSharedPreferences("setting", getActivity().MODE_PRIVATE);
        // A null adapter means this instance has not built a view before; a non-null one means the
        // view is being rebuilt.
        if (adapter == null) {
            // Playback is decided here only when the stream service is not already running;
            // otherwise the service's events set the button state.
            if (!prt.isOnAirServiceRunning()) {
                if (isFromAlarm) {
                    // Runs 100 ms later, after onViewCreated has returned; the getActivity check
                    // skips playback if the fragment was detached in the meantime.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (getActivity() != null)
                                playRadio();
                        }
                    }, 100);
                    isFromAlarm = false;
                } else {
                    // Without an alarm, or a logo launch with auto-play, playback is marked paused
                    // so that addHeaderView shows the play button rather than the spinner.
                    if (isFromLogo && settings.getBoolean("auto_play", true) == true) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (getActivity() != null)
                                    playRadio();
                            }
                        }, 100);
                    } else Prt.isOnAirPause = true;
                }
            }
            addHeaderView();
            getNewsList();
        } else {
            // ListFragment keeps its adapter and re-attaches it to a rebuilt list; clearing it
            // first lets the header go onto an empty list before addHeaderView sets a new adapter.
            adapter = null;
            setListAdapter(null);
            addHeaderView();
            // Reuses the news cached by getNewsList and fetches again only when nothing is cached.
            dataArray = prt.getData("home");
            if (dataArray != null) {
                adapter.setData(dataArray, true);
            } else getNewsList();

        }
        // The schedule and the current song are refreshed on every view creation, whichever branch
        // ran.
        getProgramList();
        getRealTimeSong();
    }

    /**
     * Fetches today's schedule by sending today's local 00:01:00.000 as epoch milliseconds, so any
     * moment in a day yields that day's 00:01 instant. The result replaces programArray and
     * refreshes the header. From 23:00 on it also requests tomorrow's schedule so that a program
     * starting after midnight can be found.
     */
    private void getProgramList() {
        programArray = new JSONArray();
        // Creates a new calendar instance
        Calendar calendar = GregorianCalendar.getInstance();

        // Sets the time of day to 00:01:00.000
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 1);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Creates a new date using the modified calendar
        Date stripped = calendar.getTime();

        // Gets the date in milliseconds
        long millis = stripped.getTime();

        String queryUrl = Prt.PRT_SERVER + "/program?time=" + millis;
        Logger.d("queryUrl " + queryUrl);
        aq.ajax(queryUrl, JSONArray.class, Prt.EXPIRE_TIME, new ApiArrayCallback(getActivity()) {

            @Override
            public void onSuccess(String url, JSONArray object, AjaxStatus status) {
                programArray = object;
                updateHeaderData();
                Calendar cal = GregorianCalendar.getInstance();

                int hr = cal.get(Calendar.HOUR_OF_DAY);
                // hr > 22 holds only for hour 23: at 23:15 the next-day list is fetched and
                // appended, at 22:59 it is not.
                if (hr > 22) {
                    getNextDayProgramList();
                }
            }

            @Override
            public void onFinish() {
                aq.id(R.id.progressBar).invisible();
            }

            @Override
            public void onApiError(int code, String status) {
                super.onApiError(code, status);
            }

        });
    }

    private void getNextDayProgramList() {
        // Creates a new calendar instance
        Calendar calendar = GregorianCalendar.getInstance();

        // Sets the time to 00:01:00.000 of the next day
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 1);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Adding a day after the time is set rolls months and years over, so the 31st becomes the
        // 1st of the next month.
        calendar.add(Calendar.DATE,  1);

        // Creates a new date using the modified calendar
        Date stripped = calendar.getTime();

        // Gets the date in milliseconds
        long millis = stripped.getTime();

        String queryUrl = Prt.PRT_SERVER + "/program?time=" + millis;
        Logger.d("queryUrl next day" + queryUrl);
        aq.ajax(queryUrl, JSONArray.class, Prt.EXPIRE_TIME, new ApiArrayCallback(getActivity()) {

            @Override
            public void onSuccess(String url, JSONArray object, AjaxStatus status) {

                // Appends after today's entries without removing duplicates, so today's items stay
                // first for the first-match scan in updateHeaderData.
                for (int i=0;i<object.length();i++) {
                    programArray.put(object.optJSONObject(i));
                }
                updateHeaderData();
            }

            @Override
            public void onFinish() {
                aq.id(R.id.progressBar).invisible();
            }

            @Override
            public void onApiError(int code, String status) {
                super.onApiError(code, status);
            }

        });
    }

    /**
     * Fetches the first 10 home posts, caches them in prt under "home" for rebuilt views and
     * installs a new adapter; the header added earlier stays because it belongs to the ListView,
     * not the adapter.
     */
    private void getNewsList() {
        String queryUrl = Prt.PRT_SERVER + "/post/page/home?limit=10";
        Logger.d("queryUrl " + queryUrl);
        aq.ajax(queryUrl, JSONArray.class, Prt.EXPIRE_TIME, new ApiArrayCallback(getActivity()) {

            @Override
            public void onSuccess(String url, JSONArray object, AjaxStatus status) {
                dataArray = object;
                prt.setData("home", dataArray);
                adapter = new NewsAdapter(getActivity());
                setListAdapter(adapter);
                adapter.setData(dataArray, true);
            }

            @Override
            public void onFinish() {
                aq.id(R.id.progressBar).invisible();
            }

            @Override
            public void onApiError(int code, String status) {
                super.onApiError(code, status);
            }

        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Logger.i("Item clicked: " + id);
        if (adapter != null) {
            // Position 0 is the header, so news items sit one place later: position 1 opens item
            // 0.
            if (position == 0 ) return;
            Bundle args = new Bundle();
            args.putString("data", adapter.getItem(position-1).toString());
            ((MainActivity) getActivity()).openFragment(new ReaderFragment().newInstance(args));
        }
    }

    private void updateOnAirTitle() {
        // Sends the current schedule to the service with the "Notification" command; it is called
        // only while playback is not paused.
        Intent i = new Intent(getActivity(), OnAirPlayerService.class);
        i.putExtra("cmd", "Notification");
        i.putExtra("program", programArray.toString());
        getActivity().startService(i);
    }

    /**
     * Ignored while a load is in progress; otherwise it sends "play" with the schedule and
     * replaces the play button with the spinner until an UpdatePlayControl event arrives.
     */
    private void playRadio() {
        Logger.d("playRadio isOnAirLoading:" + Prt.isOnAirLoading);
        if (!Prt.isOnAirLoading ) {
            Intent i = new Intent(getActivity(), OnAirPlayerService.class);
            i.putExtra("cmd", "play");
            i.putExtra("program", programArray.toString());

            // Use startForegroundService to send cmd to background for Android 8.0
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                getActivity().startService(i);
            } else {
                getActivity().startForegroundService(i);
            }
            aq.id(R.id.img_play).invisible();
            aq.id(R.id.pb).visible();
        }
    }

    /**
     * Uses the same guard as playRadio and shows the spinner until an UpdatePlayControl event sets
     * the button.
     */
    private void pauseRadio() {
        Logger.d("pauseRadio isOnAirLoading:" + Prt.isOnAirLoading);
        if (!Prt.isOnAirLoading) {
            Intent i = new Intent(getActivity(), OnAirPlayerService.class).putExtra("cmd", "pause");
            getActivity().startService(i);
            aq.id(R.id.img_play).invisible();
            aq.id(R.id.pb).visible();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the register call in onStart, so events reach this fragment only between
        // onStart and onStop.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // When a schedule is already loaded, this recomputes the on-air program against the
        // current time, since time has passed since the last update.
        if (programArray.length() > 0) updateHeaderData();

        EventBus.getDefault().register(this);
        if (getActivity() != null ) ((MainActivity) getActivity()).setActionBar(getActivity().getString(R.string.menu_home));
    }

    /**
     * EventBus calls onEventMainThread on the main thread, so header views can be changed
     * directly; control strings other than the two below are ignored.
     */
    public void onEventMainThread(UpdatePlayControl event) {
        switch (event.getPlayControl()) {
            case "playing_onair":
                setPauseBtn();
                break;
            case "pause_onair":
                setPlayBtn();
                break;
        }
    }

    private void getRealTimeSong() {
        // Fetches the current song without the cache expiry passed to the other requests and shows
        // it in the header.
        String queryUrl = Prt.PRT_SERVER + "/realtime/OnAir997";
        Logger.d("queryUrl " + queryUrl);
        aq.ajax(queryUrl, JSONObject.class, new ApiCallback(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject object, AjaxStatus status) {

                setSongInfo(object);

            }

            @Override
            public void onFinish() {
                aq.id(R.id.progressBar).invisible();
            }

            @Override
            public void onApiError(int code, String status) {
                super.onApiError(code, status);
            }


        });
    }

    /**
     * Each song update also recomputes the on-air program, so the header follows program changes
     * while the fragment is started.
     */
    public void onEventMainThread(UpdateSongInfo event) {
        JSONObject songInfo = event.getSongInfo();
        Logger.d("onEventMainThread UpdateSongInfo:" + songInfo);
        setSongInfo(songInfo);

        if (programArray != null) updateHeaderData();
        else getProgramList();
    }

    /**
     * Reveals the song area and shows the title. The composer is preferred and the artist is the
     * fallback; optString gives "" for missing keys, and when both are empty the previous composer
     * text stays.
     */
    private void setSongInfo(JSONObject songInfo) {
        headerAq.id(R.id.holder_song).visible();

        headerAq.id(R.id.text_song).text(songInfo.optString("title"));
        if (!songInfo.optString("composer").isEmpty())
        headerAq.id(R.id.text_composer).text(songInfo.optString("composer"));
        else if (!songInfo.optString("artist").isEmpty())
            headerAq.id(R.id.text_composer).text(songInfo.optString("artist"));
    }

    /**
     * The GIF controller is built only while isPlaying is false, so repeated "playing_onair"
     * events don't restart the animation; the button then becomes pause and calls pauseRadio.
     */
    private void setPauseBtn() {
        if (!isPlaying) {
            Uri uri = Uri.parse("asset:///music_now_play_anim.gif");
            SimpleDraweeView draweeView = (SimpleDraweeView) headerAq.id(R.id.img_playnow).getView();
            DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).build();
            draweeView.setController(controller);
            isPlaying = true;
        }

        headerAq.id(R.id.img_play).visible().image(R.drawable.btn_index_pause).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseRadio();
            }
        });
        aq.id(R.id.pb).invisible();
    }

    /**
     * Restores the static icon and clears isPlaying so the next setPauseBtn starts the animation
     * again; the button becomes play and calls playRadio.
     */
    private void setPlayBtn() {
        headerAq.id(R.id.img_playnow).image(R.drawable.icon_playnow);
        isPlaying = false;
        headerAq.id(R.id.img_play).visible().image(R.drawable.btn_index_play).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playRadio();
            }
        });
        aq.id(R.id.pb).invisible();
    }

    private void setHeaderView() {
        Logger.d("item_onair:" + item_onair);
        headerAq.id(R.id.text_title).text(item_onair.optString("name"));
        headerAq.id(R.id.text_host).text(item_onair.optString("host") );
        // The same placeholder shows while loading, on failure and for an empty "pic_big", which
        // is the case while item_onair is still the empty object.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.placeholder_index_l)
                .showImageOnFail(R.drawable.placeholder_index_l)
                .showImageForEmptyUri(R.drawable.placeholder_index_l)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        Log.d(TAG, "item_onair.optString(\"pic_big\"):" + item_onair.optString("pic_big"));
        imageLoader.displayImage(item_onair.optString("pic_big"), headerAq.id(R.id.img_title).getImageView(), options);
        // The false flag gives the height in pixels, not dp.
        headerAq.id(R.id.img_title).height(Prt.height_home_header, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).getAdBannerList(true);
    }

    /**
     * Scans in order and stops at the first program that either starts after now (the next one,
     * when no earlier item matched) or has start < now <= end. With 09:00–10:00 and 10:00–11:00,
     * at 10:30 the first item fails both tests and the second is on air, while at 08:00 the first
     * is taken as upcoming. A time exactly equal to a start matches neither test, and with no
     * match item_onair keeps its previous value.
     */
    private void updateHeaderData() {
        long time_now = System.currentTimeMillis();
        for (int i=0; i < programArray.length(); i++) {
            JSONObject item = programArray.optJSONObject(i);
            if (time_now < item.optLong("time_start") ) { // no program running now, take the next one
                Logger.d("time_now:" + time_now + " item:" + item.toString());
                item_onair = item;
                break;
            } else if (time_now > item.optLong("time_start") && time_now <= item.optLong("time_end")) {
                item_onair = item;
                break;
            }
        }
        setHeaderView();
        // The service notification is refreshed only while playback is not paused.
        if (!Prt.isOnAirPause)updateOnAirTitle();
    }
}
