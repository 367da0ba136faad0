/*
 * Shows the about screen. It inflates its layout, makes one view open an external web page when
 * tapped, and sets the activity's action bar title each time it resumes. The AQuery helper is
 * created in onCreateView and used in onViewCreated, so that order is relied on.
 */
package com.allavio.radio.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.orhanobut.logger.Logger;
import com.allavio.radio.R;
import com.allavio.radio.activity.MainActivity;

public class AboutsFragment extends BaseFragment {
    static final String TAG = AboutsFragment.class.getSimpleName();
    private AQuery aq;

    /**
     * This is an instance method, so callers need an existing fragment to build a new one; the
     * bundle is stored as arguments so it survives recreation.
     */
    public Fragment newInstance(Bundle bundle) {

        AboutsFragment f = new AboutsFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("onCreate");
        setHasOptionsMenu(true);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_abouts, container, false);
        aq = new AQuery(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        aq.id(R.id.sleepnova).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://developer.example?hl=prt");
                // ACTION_VIEW on an http URI lets the system pick a browser; startActivity throws
                // ActivityNotFoundException if no app can handle it.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).setActionBar(getActivity().getString(R.string.menu_abouts));
    }
}
