/*
 * Shows a two-entry menu that hands navigation to MainActivity.openFragment: one entry opens the
 * alarm list, the other opens the sleep-timer settings. onResume sets the action bar title for the
 * menu.
 */
package com.allavio.radio.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.orhanobut.logger.Logger;
import com.allavio.radio.R;
import com.allavio.radio.activity.MainActivity;

public class TimerMenuFragment extends BaseFragment {

	static final String TAG = TimerMenuFragment.class.getSimpleName();

    private AQuery aq;
    private SharedPreferences settings;

    /**
     * This is an instance method, so a caller needs any existing TimerMenuFragment to call it. It
     * returns a separate fragment carrying args and leaves the receiver unchanged.
     */
    public Fragment newInstance(Bundle args) {
    	TimerMenuFragment fragment = new TimerMenuFragment();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("onCreate");
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        // Opens the private preferences file named "Auto Timer". The call needs an attached
        // activity, which onCreate always has.
        settings = getActivity().getSharedPreferences("Auto Timer", getActivity().MODE_PRIVATE);
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_timer_menu, container, false);
        // Click handlers are attached in onViewCreated, after this AQuery is bound to the new
        // view.
        aq = new AQuery(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    	// 設定alarm setting action
        aq.id(R.id.text_alarm).clicked(new View.OnClickListener() {
            // Each tap builds a fresh AlarmListFragment and asks MainActivity to show it.
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openFragment(new AlarmListFragment().newInstance());
            }
        });

    	// 設定timer setting action
        aq.id(R.id.text_timer).clicked(new View.OnClickListener() {
            // Opens the countdown screen, which restores any timer that is still running from its
            // own stored stop time.
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openFragment(new TimerSettingFragment().newInstance());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setActionBar(getActivity().getString(R.string.menu_auto_timer));
    }
}
