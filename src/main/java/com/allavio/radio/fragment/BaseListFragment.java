/*
 * List-fragment twin of BaseFragment: after the activity is created it calls
 * MainActivity.getAdBannerList(false), casting the host to MainActivity.
 */
package com.allavio.radio.fragment;

import android.os.Bundle;

import androidx.fragment.app.ListFragment;

import com.allavio.radio.activity.MainActivity;

public class BaseListFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity)getActivity()).getAdBannerList(false);
    }
}
