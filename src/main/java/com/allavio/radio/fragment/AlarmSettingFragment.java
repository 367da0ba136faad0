/*
 * Edits one alarm. The entry is fetched by position from the application's alarm array, and its
 * stored time and weekday flags fill a time picker and seven toggles. The OK button writes them
 * back in a fixed order: update the JSON object, hand it to setAlarmData, call setAlarmManager for
 * the same position, then leave through onBackPressed. Weekday flags are keyed by the Calendar day
 * constants as strings, so Monday is "2" and Sunday is "1".
 */
package com.allavio.radio.fragment;

import android.app.AlarmManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.androidquery.AQuery;
import com.orhanobut.logger.Logger;
import com.allavio.radio.Prt;
import com.allavio.radio.R;
import com.allavio.radio.activity.MainActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSettingFragment extends BaseFragment {
    static final String TAG = AlarmSettingFragment.class.getSimpleName();
    private AQuery aq;
    private int position;
    JSONObject item;
    private TimePicker timePicker;
    Prt prt;
    boolean hasInit = false;

    /**
     * Only position is read back in onCreate; the alarm itself is reloaded from the application
     * object, so position must index that same array.
     */
    public AlarmSettingFragment newInstance(JSONArray data, int position) {
        AlarmSettingFragment f = new AlarmSettingFragment();
        Bundle b = new Bundle();
        b.putString("data", data.toString());
        b.putInt("position", position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("onCreate");
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        this.position = args.getInt("position");
        prt = ((Prt) getActivity().getApplicationContext());
        // optJSONObject returns null when position is out of range or the slot is not an object.
        item = prt.getAlarmDataArray().optJSONObject(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarm_setting, container, false);

        aq = new AQuery(view);
        timePicker = (TimePicker) aq.id(R.id.timepicker).getView();
        // AQuery calls the named method by reflection, so confirm must stay public with no
        // parameters and keep its name.
        aq.id(R.id.btn_ok).clicked(this,"confirm");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG,"onViewCreated");
        // initView runs only on the first onViewCreated for this instance, so the stored values
        // are applied once.
        if (!hasInit) {
            initView();
            hasInit = true;
        }
    }

    private void initView() {
        // timepicker
        long time = item.optLong("time");
        // A missing or zero time leaves the picker at its default; only hour and minute in the
        // device time zone are used, and the stored date is ignored.
        if (time > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            Logger.d("time:"+time + " "+cal.get(Calendar.HOUR_OF_DAY)+" "+cal.get(Calendar.MINUTE));
            timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
        }

        ((ToggleButton)aq.id(R.id.toggle_1).getView()).setChecked(item.optBoolean(String.valueOf(Calendar.MONDAY)));
        ((ToggleButton)aq.id(R.id.toggle_2).getView()).setChecked(item.optBoolean(String.valueOf(Calendar.TUESDAY)));
        ((ToggleButton)aq.id(R.id.toggle_3).getView()).setChecked(item.optBoolean(String.valueOf(Calendar.WEDNESDAY)));
        ((ToggleButton)aq.id(R.id.toggle_4).getView()).setChecked(item.optBoolean(String.valueOf(Calendar.THURSDAY)));
        ((ToggleButton)aq.id(R.id.toggle_5).getView()).setChecked(item.optBoolean(String.valueOf(Calendar.FRIDAY)));
        ((ToggleButton)aq.id(R.id.toggle_6).getView()).setChecked(item.optBoolean(String.valueOf(Calendar.SATURDAY)));
        ((ToggleButton)aq.id(R.id.toggle_7).getView()).setChecked(item.optBoolean(String.valueOf(Calendar.SUNDAY)));



    }
    public String getFormatTime(long time) {
        // Zero is special-cased because formatting the epoch in a zone like UTC+8 would give 08:00
        // rather than 00:00.
        if (time == 0) {
            return "00:00";
        }
        DateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(new Date(time));
    }
    public void confirm() {
        Log.d(TAG,"confirm");
        Logger.d("onResume hourOfDay:" + timePicker.getCurrentHour() + " minute:" + timePicker.getCurrentMinute());
        try {
            item.put("time", getTime()).
                    put(String.valueOf(Calendar.MONDAY),aq.id(R.id.toggle_1).isChecked()).
                    put(String.valueOf(Calendar.TUESDAY),aq.id(R.id.toggle_2).isChecked()).
                    put(String.valueOf(Calendar.WEDNESDAY),aq.id(R.id.toggle_3).isChecked()).
                    put(String.valueOf(Calendar.THURSDAY),aq.id(R.id.toggle_4).isChecked()).
                    put(String.valueOf(Calendar.FRIDAY),aq.id(R.id.toggle_5).isChecked()).
                    put(String.valueOf(Calendar.SATURDAY),aq.id(R.id.toggle_6).isChecked()).
                    put(String.valueOf(Calendar.SUNDAY),aq.id(R.id.toggle_7).isChecked());
            prt.setAlarmData(position,item);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs after the catch, so the alarm is scheduled even if writing the JSON failed.
        prt.setAlarmManager(position);
        // The activity's back handling runs only after the alarm is stored and scheduled.
        getActivity().onBackPressed();
    }

    private long getTime() {
        Calendar startDate = Calendar.getInstance();
        int currentYear = startDate.get(Calendar.YEAR);
        int currentMonth = startDate.get(Calendar.MONTH);
        int currentDay = startDate.get(Calendar.DATE);

        // Seconds are zeroed, and the date stays today's until the roll-forward below.
        startDate.set(currentYear, currentMonth, currentDay, timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
        long time = startDate.getTimeInMillis();
        Logger.d(TAG, "time:" + time);
        // A time already past today moves forward one day, e.g. at 08:30 picking 07:00 gives
        // tomorrow 07:00; at 07:00:30 picking 07:00 also moves.
        if (System.currentTimeMillis() > time) {
            // INTERVAL_DAY is 86,400,000 ms, a fixed 24 hours added to the timestamp.
            time += AlarmManager.INTERVAL_DAY;

        }
        return time;
    }


    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).setActionBar("設定鬧鐘");
    }
    @Override
    public void onPause() {
        super.onPause();
    }
}
