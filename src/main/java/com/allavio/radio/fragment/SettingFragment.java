/*
 * Binds two switches to booleans in the private "setting" SharedPreferences file and shows the
 * version name from the Prt application. Each switch starts from the stored value, true when none
 * is stored, and writes every change back at once. onResume sets the action bar title through
 * MainActivity.
 */
package com.allavio.radio.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.allavio.radio.Prt;
import com.allavio.radio.R;
import com.allavio.radio.activity.MainActivity;

/**
 * Switches for the "push" and "auto_play" settings (both on by default) and the app's version.
 */
public class SettingFragment extends BaseFragment {
    /**
     * Bound to the inflated view; bindSwitch finds its switches through it, so it must be set
     * first.
     */
    private AQuery aq;
    /**
     * HomeTest turns "auto_play" off through this same file name.
     */
    private SharedPreferences settings;

    public Fragment newInstance(Bundle bundle) {
        SettingFragment f = new SettingFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        aq = new AQuery(view);
        settings = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Both calls must come after aq and settings are set above.
        bindSwitch(R.id.switch_push, "push");
        bindSwitch(R.id.switch_auto_play, "auto_play");
        // The application context is cast to Prt, so the app must run with Prt as its Application
        // class.
        String version = ((Prt) getActivity().getApplicationContext()).getVersionName();
        aq.id(R.id.text_version).text(getString(R.string.setting_version, version));
        return view;
    }

    private void bindSwitch(int id, final String key) {
        Switch s = (Switch) aq.id(id).getView();
        // Default true: with nothing stored, both switches show on.
        s.setChecked(settings.getBoolean(key, true));
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply writes to disk in the background but updates the in-memory value at once,
                // so later reads see the change.
                settings.edit().putBoolean(key, isChecked).apply();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setActionBar(getActivity().getString(R.string.menu_setting));
    }
}
