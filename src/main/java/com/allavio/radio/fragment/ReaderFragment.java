/*
 * Fills a post view with title, subtitle, HTML body and cover image. The post comes straight from
 * a JSON string in the "data" argument or, when that is absent, from an AQuery request for the
 * "postId" argument. A font-size menu item opens FontSizeDialogFragment, and its choice comes back
 * as an UpdateFontSizeEvent on the EventBus, which this fragment receives only between onStart and
 * onStop. Every view update goes through aq, which is bound to the view in onCreateView.
 */
package com.allavio.radio.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.orhanobut.logger.Logger;
import com.allavio.radio.Prt;
import com.allavio.radio.R;
import com.allavio.radio.event.UpdateFontSizeEvent;
import com.allavio.radio.util.ApiCallback;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one post: the one handed over in "data", or the one fetched by "postId" when a push
 * message opens it. Its text size follows the choice made in FontSizeDialogFragment.
 */
public class ReaderFragment extends BaseFragment {
    static final String TAG = ReaderFragment.class.getSimpleName();
    /**
     * Menu item id, matched in onOptionsItemSelected.
     */
    private static final int MENU_FONT_SIZE = 1;
    /**
     * Created in onCreateView; setPost and the font-size handler use it, so neither can run before
     * the view exists.
     */
    private AQuery aq;

    public Fragment newInstance(Bundle bundle) {
        ReaderFragment f = new ReaderFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reader, container, false);
        aq = new AQuery(view);
        // The arguments must be set, holding either "data" or "postId".
        Bundle args = getArguments();
        String data = args.getString("data");
        // A preloaded post needs no network request; malformed JSON is only logged, leaving the
        // view unfilled.
        if (data != null) {
            try {
                setPost(new JSONObject(data));
            } catch (JSONException e) {
                Logger.e(e.getLocalizedMessage());
            }
        } else {
            // With no "data", postId is read; if it is missing too, string concatenation makes the
            // URL end in "/post/null".
            getPost(args.getString("postId"));
        }
        return view;
    }

    private void getPost(String postId) {
        // Server base, then "/post/", then the id; id 42 gives PRT_SERVER + "/post/42".
        String queryUrl = Prt.PRT_SERVER + "/post/" + postId;
        Logger.d("queryUrl " + queryUrl);
        // ApiCallback calls onSuccess only for code 200 with a body, logs anything else itself,
        // and calls onFinish either way, which needs nothing here.
        aq.ajax(queryUrl, JSONObject.class, new ApiCallback(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject object, AjaxStatus status) {
                setPost(object);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private void setPost(JSONObject post) {
        // optString gives an empty string for a missing key, so absent fields show blank instead
        // of throwing.
        aq.id(R.id.text_title).text(post.optString("title"));
        aq.id(R.id.text_summary).text(post.optString("subtitle"));
        // The content field is HTML, shown as styled text.
        aq.id(R.id.text_content).text(Html.fromHtml(post.optString("content")));
        // Glide loads the cover into img_title, showing the placeholder until it arrives.
        Glide.with(getActivity()).load(post.optString("cover")).centerCrop()
                .placeholder(R.drawable.placeholder_list_l)
                .crossFade()
                .into(aq.id(R.id.img_title).getImageView());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // SHOW_AS_ACTION_ALWAYS keeps the font-size control in the action bar instead of the
        // overflow.
        menu.add(Menu.NONE, MENU_FONT_SIZE, Menu.NONE, R.string.font_size)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_FONT_SIZE) {
            // Shown through the child fragment manager under the dialog's TAG.
            FontSizeDialogFragment.newInstance(new Bundle()).show(getChildFragmentManager(), FontSizeDialogFragment.TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onEventMainThread(UpdateFontSizeEvent event) {
        // Any size other than "large" (20) or "xlarge" (24) keeps 16.
        float size = 16;
        switch (event.getSize()) {
            case "large":
                size = 20;
                break;
            case "xlarge":
                size = 24;
                break;
        }
        // Only the body text changes size; title and summary keep theirs.
        aq.id(R.id.text_content).textSize(size);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration follows the started lifetime, so events posted while the fragment is
        // stopped are not received.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
