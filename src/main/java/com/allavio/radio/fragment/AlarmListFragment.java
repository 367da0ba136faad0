/*
 * Lists stored alarms and opens the editor for a tapped one. The array is read from the
 * application object in onViewCreated and handed to one adapter kept for the fragment's lifetime.
 * A tap passes that array and the row position to AlarmSettingFragment, which looks the entry up
 * again by position.
 */
package com.allavio.radio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.orhanobut.logger.Logger;
import com.allavio.radio.Prt;
import com.allavio.radio.R;
import com.allavio.radio.activity.MainActivity;
import com.allavio.radio.adapter.AlarmListAdapter;

import org.json.JSONArray;

public class AlarmListFragment extends BaseListFragment {
    static final String TAG = AlarmListFragment.class.getSimpleName();
    private AQuery aq;
    private Prt prt;
    JSONArray dataArray;
    private AlarmListAdapter mAlarmListAdapter;

    public AlarmListFragment newInstance() {
        AlarmListFragment f = new AlarmListFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("onCreate");
        setHasOptionsMenu(true);
        getArguments();
        // The application context is cast to Prt, so the app must declare Prt as its Application
        // class or this throws ClassCastException.
        prt = (Prt) getActivity().getApplicationContext();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).setActionBar("預約鬧鐘");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_alarm, container, false);
        aq = new AQuery(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dataArray=prt.getAlarmDataArray();
        // The adapter is built once; when the view is recreated, for example on returning from the
        // editor, only setData runs so the list shows the current array.
        if (mAlarmListAdapter == null) {
            mAlarmListAdapter = new AlarmListAdapter(getActivity());
            setListAdapter(mAlarmListAdapter);
        }
        mAlarmListAdapter.setData(dataArray);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Logger.i("FragmentList", "Item clicked: " + id);
        ((MainActivity) getActivity()).openFragment(new AlarmSettingFragment().newInstance(dataArray,position));
    }
}
