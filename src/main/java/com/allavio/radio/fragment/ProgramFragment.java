/*
 * Lists the program schedule for the day given by the "time" argument, or the current time when it
 * is absent; when "isToday" is set it marks the program on air and scrolls to it. The list is
 * built once per instance in the request callback. Tapping the marked program opens HomeFragment,
 * and other rows do nothing.
 */
package com.allavio.radio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.orhanobut.logger.Logger;
import com.allavio.radio.Prt;
import com.allavio.radio.R;
import com.allavio.radio.activity.MainActivity;
import com.allavio.radio.adapter.ProgramAdapter;
import com.allavio.radio.util.ApiArrayCallback;

import org.json.JSONArray;
import org.json.JSONException;

public class ProgramFragment extends ListFragment {
    static final String TAG = ProgramFragment.class.getSimpleName();


    private Prt prt;

    private AQuery aq;
    private ProgramAdapter adapter;
    private JSONArray dataArray;
    private long time;
    private boolean isToday;


    public static Fragment newInstance(Bundle arguments) {
        ProgramFragment f = new ProgramFragment();
        f.setArguments(arguments);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("onCreate");

        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        // Sent to the server unchanged as the time query parameter.
        time = arguments.getLong("time", System.currentTimeMillis());
        isToday = arguments.getBoolean("isToday", false);
        Logger.d("time: " + time);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_program, container, false);
        aq = new AQuery(v);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // ListFragment re-attaches its stored adapter to a rebuilt list, so only the first view
        // fetches.
        if (adapter == null)
            getProgramList();
        else aq.id(R.id.progressBar).invisible();
    }

    private void getProgramList() {
        // Reset before each request so the callback fills a fresh array.
        dataArray = new JSONArray();
        String queryUrl = Prt.PRT_SERVER + "/program?time=" + time;
        Logger.d("queryUrl " + queryUrl);
        aq.ajax(queryUrl, JSONArray.class, Prt.EXPIRE_TIME, new ApiArrayCallback(getActivity()) {

            @Override
            public void onSuccess(String url, JSONArray object, AjaxStatus status) {
                int index = 0;
                // For today each item is copied into dataArray, and one covering now (start <= now
                // < end) gets "nowPlaying" set to true. With 09:00–10:00 and 10:00–11:00 at
                // exactly 10:00, the second item is marked. If several match, all are marked and
                // the last one's index is kept.
                if (isToday ) { //find now playing
                    long time_now = System.currentTimeMillis();
                    for (int i=0; i < object.length(); i++) {
                        if (time_now >= object.optJSONObject(i).optLong("time_start") && time_now < object.optJSONObject(i).optLong("time_end")) {
                            try {
                                /*mark the current program as nowPlaying*/
                                dataArray.put(object.optJSONObject(i).put("nowPlaying",true));
                                index = i;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            dataArray.put(object.optJSONObject(i));
                        }
                    }
                } else dataArray = object; //not current day
                adapter = new ProgramAdapter(getActivity());
                setListAdapter(adapter);
                adapter.setData(dataArray);
                // When no program is on air, index stays 0 and the list shows from the top.
                if (isToday && dataArray.length()>0) getListView().setSelection(index);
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Logger.i("FragmentList", "Item clicked: " + id);
        //only the program now playing opens the home screen
        if (adapter != null && adapter.getItem(position).optBoolean("nowPlaying") ) {
            Bundle args = new Bundle();
            ((MainActivity) getActivity()).openFragment(new HomeFragment().newInstance(args));
        }
    }

}
