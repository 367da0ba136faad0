/*
 * Builds the drawer's list of screens from two parallel arrays and routes each tap to the host
 * activity's callback as a tag. onAttach stores the activity as the callback and onCreateView
 * builds the list. setUp must run once the activity's views exist, because the close and open
 * calls and isDrawerOpen need the DrawerLayout and the drawer's container view it stores.
 * onOptionsItemSelected then chooses between going back and toggling the drawer from that state
 * and the flag that setDrawerIndicatorEnabled sets.
 */
package com.allavio.radio.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.allavio.radio.R;

/**
 * The drawer that lists the screens. A tap closes it and hands the screen's tag to the activity,
 * which must implement NavigationDrawerCallbacks. The action bar's home button opens and closes
 * the drawer, or goes back while the drawer indicator is turned off.
 */
public class NavigationDrawerFragment extends Fragment {
    /**
     * Row i shows TITLES[i] and sends TAGS[i], so both arrays must keep the same length and order;
     * tapping row 2 sends "news".
     */
    private static final String[] TAGS = {"home", "program", "news", "arts_news", "shopping", "timer", "setting", "abouts"};
    /**
     * String resource ids, turned into text only in onCreateView, once the fragment can read
     * resources.
     */
    private static final int[] TITLES = {R.string.menu_home, R.string.menu_program, R.string.menu_news,
            R.string.menu_arts_news, R.string.menu_shopping, R.string.menu_auto_timer, R.string.menu_setting,
            R.string.menu_abouts};

    /**
     * Set in onAttach; a host activity that does not implement the interface fails there with a
     * ClassCastException.
     */
    private NavigationDrawerCallbacks mCallbacks;
    /**
     * Null until setUp runs; item taps and isDrawerOpen check for that.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * The drawer's own view, looked up by id in setUp, which DrawerLayout is given to know which
     * drawer to open, close or query.
     */
    private View mFragmentContainerView;
    /**
     * Starts true, so the home button toggles the drawer until a screen turns the indicator off.
     */
    private boolean mDrawerIndicatorEnabled = true;

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(String tag);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onOptionsItemSelected receives the home button's clicks.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getString needs the fragment's resources, so the titles are resolved each time the view
        // is built.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView listView = new ListView(getActivity());
        // Opaque white, so the screen under the drawer does not show through the list.
        listView.setBackgroundColor(0xFFFFFFFF);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes before the callback switches screens; the null check lets taps
                // work before setUp.
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                // position indexes TAGS directly, since the adapter holds exactly the titles with
                // no extra rows.
                mCallbacks.onNavigationDrawerItemSelected(TAGS[position]);
            }
        });
        return listView;
    }

    /**
     * Ties the drawer to the DrawerLayout and lets the action bar's home button open it.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Needs an attached fragment whose activity already holds a view with this id.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        // Invalidating the options menu on each open and close lets the activity rebuild its menu
        // for the new drawer state.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                getActivity().invalidateOptionsMenu();
            }
        });
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            // Together with setHomeButtonEnabled this makes android.R.id.home clicks reach
            // onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    public boolean isDrawerOpen() {
        // Gives false before setUp instead of calling into a null layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * With false the home button goes back instead of opening the drawer; true gives the drawer
     * back.
     */
    public void setDrawerIndicatorEnabled(boolean enabled) {
        // Read only when the home button is pressed.
        mDrawerIndicatorEnabled = enabled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other menu items get the default handling, so this fragment claims only the home button.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // The flag is checked first: with the indicator off, home means back even if the drawer is
        // open.
        if (!mDrawerIndicatorEnabled) {
            getActivity().onBackPressed();
        } else if (isDrawerOpen()) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        } else {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
        // The home click counts as consumed in every branch.
        return true;
    }
}
