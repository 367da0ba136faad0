/*
 * Shows the posts of the page named by the "page_id" argument, which defaults to "activity".
 * onViewCreated fetches up to 40 posts once, the adapter is built in the request callback, and
 * tapping a row opens ReaderFragment with that post's JSON. onStart sets the action bar title from
 * the same page id.
 */
package com.allavio.radio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.orhanobut.logger.Logger;
import com.allavio.radio.Prt;
import com.allavio.radio.R;
import com.allavio.radio.activity.MainActivity;
import com.allavio.radio.adapter.NewsAdapter;
import com.allavio.radio.util.ApiArrayCallback;

import org.json.JSONArray;

public class NewsFragment extends BaseListFragment {
    private static final String TAG = NewsFragment.class.getSimpleName();

    private Prt prt;

    private AQuery aq;
    private NewsAdapter adapter;
    private JSONArray dataArray;
    private String page_id;


    public static Fragment newInstance(Bundle arguments) {
        NewsFragment f = new NewsFragment();
        f.setArguments(arguments);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("onCreate");
        prt = (Prt) getActivity().getApplicationContext();

        setHasOptionsMenu(true);

        // getArguments must be non-null here; newInstance supplies the Bundle.
        page_id = getArguments().getString("page_id", "activity");


    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_news, container, false);
        aq = new AQuery(v);

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        Logger.d("onViewCreated");
        // The fetch runs only while no adapter exists; a rebuilt view keeps the earlier adapter
        // and only hides the progress bar.
        if (adapter == null)
        getNewsList();
        else aq.id(R.id.progressBar).invisible();
    }

    private void getNewsList() {
        // The page id goes into the path unchanged, so each page has its own request and cache
        // entry.
        String queryUrl = Prt.PRT_SERVER + "/post/page/" + page_id + "?limit=40";
        Logger.d("queryUrl " + queryUrl);
        aq.ajax(queryUrl, JSONArray.class, Prt.EXPIRE_TIME, new ApiArrayCallback(getActivity()) {

            @Override
            public void onSuccess(String url, JSONArray object, AjaxStatus status) {
                dataArray = object;
                adapter = new NewsAdapter(getActivity());
                setListAdapter(adapter);
                adapter.setData(dataArray, false);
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
        Logger.i("FragmentList", "Item clicked: " + id);
        // There is no header here, so the position indexes the adapter directly, unlike in
        // HomeFragment.
        if (adapter != null) {
            Bundle args = new Bundle();
            args.putString("data", adapter.getItem(position).toString());

            ((MainActivity) getActivity()).openFragment(new ReaderFragment().newInstance(args));
        }
    }

    /**
     * Page ids other than the three below keep the default news title; "product" maps to the
     * shopping title.
     */
    private void setTitle() {
        String title = getActivity().getString(R.string.menu_news);
        switch (page_id) {
            case "activity":
                title = getActivity().getString(R.string.menu_news);
                break;
            case "arts":
                title = getActivity().getString(R.string.menu_arts_news);
                break;
            case "product":
                title = getActivity().getString(R.string.menu_shopping);
                break;
        }

        ((MainActivity) getActivity()).setActionBar(title);
    }


}
