/*
 * Shows the songs played on air under a header built from the programme passed in by the caller.
 * onCreate parses the "data" argument into item_onair. onCreateView uses that object's "pic_big"
 * URL for the blurred header image. onViewCreated fetches the song list only when no adapter
 * exists yet. onResume and onPause switch the activity's drawer indicator off and back on while
 * this screen is shown.
 */
package com.allavio.radio.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.orhanobut.logger.Logger;
import com.allavio.radio.Prt;
import com.allavio.radio.R;
import com.allavio.radio.activity.MainActivity;
import com.allavio.radio.adapter.SongListAdapter;
import com.allavio.radio.util.ApiCallback;
import com.allavio.radio.util.Blur;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list screen whose rows come from a SongListAdapter filled with the "played_songs" array of one
 * server response.
 */
public class SongListFragment extends BaseListFragment {

	static final String TAG = SongListFragment.class.getSimpleName();

    /**
     * Bound to the inflated view in onCreateView, so only view lookups made after that point reach
     * real widgets.
     */
    private AQuery aq;
    /**
     * Stays null until the first successful response, and onViewCreated checks that to decide
     * whether to fetch.
     */
    private SongListAdapter adapter;
    private JSONArray dataArray;
    
    /**
     * Never null after onCreate: it falls back to an empty object when the argument is absent or
     * is not valid JSON.
     */
    private JSONObject item_onair;
    
    private Prt prt;
    protected ImageLoader imageLoader;

    public static Fragment newInstance(Bundle args) {
        Fragment fragment = new SongListFragment();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("onCreate");
        
        imageLoader = ImageLoader.getInstance();
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        try {
            // A missing "data" key yields "{}", so optString calls later return empty strings
            // instead of throwing.
            item_onair = new JSONObject(args.getString("data", new JSONObject().toString()));
        } catch (JSONException e) {
            item_onair = new JSONObject();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_song_list, container, false);
        aq = new AQuery(view);
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 halves each dimension, for example 800x480 becomes 400x240, which is
        // a quarter of the pixels to blur.
        options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_temp_program, options);
        // Until the cover image arrives, the header shows a blurred copy of the bundled
        // placeholder.
        Bitmap blurFastBitmap = Blur.fastblur(getActivity(), bitmap, 8);
        aq.id(R.id.img_title).image(blurFastBitmap).visible();
        
        // If loading fails or the URI is empty, the header area shows the action-bar colour
        // instead of a broken image. Loaded images are cached in memory and on disk.
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.bg_actionbar)
                .showImageOnFail(R.color.bg_actionbar)
                .showImageForEmptyUri(R.color.bg_actionbar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        // With no "pic_big" value the blurred placeholder stays, and the R.id.image view is never
        // made visible.
        if(item_onair.optString("pic_big").length()>0) {
            ImageSize targetSize = new ImageSize(800, 480);
            imageLoader.loadImage(item_onair.optString("pic_big"), targetSize, imageOptions,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                            aq.id(R.id.image).visibility(View.VISIBLE);
                            // The load finishes asynchronously and the fragment may already be
                            // detached by then. getActivity returns null in that case, and the
                            // blur call needs a context.
                            if(getActivity()!=null) {
                                Bitmap blurFastBitmap = Blur.fastblur(getActivity(), bitmap, 8);
                                aq.id(R.id.img_title)
                                        .animate(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in))
                                        .image(blurFastBitmap);
                            }
                        }
                    });
        }
        
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When the fragment comes back from the back stack, the fragment object and its adapter
        // survive even though the view is recreated, so the list is not fetched again.
        if (adapter == null) {
            getNewsList();
        } else {
            aq.id(R.id.progressBar).invisible();
        }
    }

    private void getNewsList() {
        // Despite the method name, this request loads the songs played on air, read from the
        // "played_songs" key.
        String queryUrl = Prt.PRT_SERVER + "/realtime/Onair997Prog";
        Logger.d("queryUrl " + queryUrl);

        aq.ajax(queryUrl, JSONObject.class, new ApiCallback(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject responseObject, AjaxStatus status) {
                // The progress bar is also hidden in onFinish, so it goes away whether the call
                // succeeds or fails.
                aq.id(R.id.progressBar).invisible();

                dataArray = responseObject.optJSONArray("played_songs");

                // A new adapter is created on each success and set before it receives data. Its
                // non-null presence is the signal onViewCreated uses.
                adapter = new SongListAdapter(SongListFragment.this.getActivity());
                setListAdapter(adapter);
                adapter.setData(dataArray);
            }

            @Override
            public void onApiError(int errorCode, String errorMessage) {
                super.onApiError(errorCode, errorMessage);
            }

            @Override
            public void onFinish() {
                aq.id(R.id.progressBar).invisible();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // The drawer indicator is turned off here and turned back on in onPause, so the two calls
        // must stay paired.
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).setActionBar(getActivity().getString(R.string.menu_song_list));
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
        // Shows the up arrow in place of the drawer toggle while this list is in front.
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    public void onPause() {
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(true);
        // The drawer indicator is restored before the superclass pause runs.
        super.onPause();
    }
}
