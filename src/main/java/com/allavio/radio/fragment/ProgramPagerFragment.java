/*
 * Shows a seven-page pager of daily schedules, one ProgramFragment per day starting today. The
 * adapter works out each page's day afresh from the current clock with getDay. It passes that day
 * to the page as "time" in milliseconds, with "isToday" set only for the first page, and uses the
 * same day for the page title. onResume sets the action bar title through the host, which must
 * therefore be MainActivity.
 */
package com.allavio.radio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.allavio.radio.R;
import com.allavio.radio.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The schedule by day: seven pages from today on, each a ProgramFragment for that day at 00:01
 * local time, titled with its date.
 */
public class ProgramPagerFragment extends BaseFragment {
    /**
     * Page count; positions 0 to 6 map to today through six days ahead.
     */
    private static final int DAYS = 7;

    public Fragment newInstance(Bundle bundle) {
        ProgramPagerFragment f = new ProgramPagerFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_program_pager, container, false);
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        // The child fragment manager ties the page fragments to this one, and
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible day's page reach the resumed
        // state.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                // Position 2 built on a Monday gives Wednesday 00:01 local time, in epoch
                // milliseconds.
                args.putLong("time", getDay(position).getTimeInMillis());
                args.putBoolean("isToday", position == 0);
                return ProgramFragment.newInstance(args);
            }

            @Override
            public int getCount() {
                return DAYS;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Month then day, two digits each, with no year.
                return new SimpleDateFormat("MM/dd").format(getDay(position).getTime());
            }
        });
        return view;
    }

    /**
     * 00:01:00.000 local time, position days from today.
     */
    private Calendar getDay(int position) {
        // A new Calendar on each call, so a page built after midnight refers to the new day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        // Minute 1, not 0, puts the moment one minute inside the day.
        calendar.set(Calendar.MINUTE, 1);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Days are added after the time fields are set, and Calendar carries over month and year
        // ends, so position 6 near a month's end lands in the next month.
        calendar.add(Calendar.DATE, position);
        return calendar;
    }

    @Override
    public void onResume() {
        // Runs each time the page comes back into view, such as after returning from another
        // screen, so the title is set again.
        super.onResume();
        ((MainActivity) getActivity()).setActionBar(getActivity().getString(R.string.menu_program));
    }
}
