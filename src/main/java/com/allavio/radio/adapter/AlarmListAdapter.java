/*
 * Shows alarm entries held in a JSONArray as list rows and writes switch toggles back to the
 * application object. setData swaps the array and refreshes the list. getView inflates a new
 * item_alarm row on each call, reads the entry through getItem, and fills in a 12-hour time, an
 * AM/PM marker and a list of repeat days before binding the switch. Toggling the switch stores
 * isChecked into the JSONObject held by the array, hands that object to the application object
 * with the row position, and then asks it to set the alarm for that position.
 */
package com.allavio.radio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.androidquery.AQuery;
import com.allavio.radio.Prt;
import com.allavio.radio.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmListAdapter extends BaseAdapter {
    private static final String TAG = AlarmListAdapter.class.getSimpleName();

    private LayoutInflater mInflater;
    private Context ctx;
    /**
     * Reassigned by every getView call, so it only refers to the most recently bound row.
     */
    private AQuery aq;

    Prt prt;

    private JSONArray dataArray;

    public AlarmListAdapter(Context context) {
        ctx = context;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The cast requires the application class to be Prt; any other application class throws
        // ClassCastException here.
        prt = (Prt)ctx.getApplicationContext();
        dataArray = new JSONArray();
    }

    @Override
    public int getCount() {
        return dataArray.length();
    }

    @Override
    public JSONObject getItem(int i) {
        try {
            return dataArray.getJSONObject(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An out-of-range index or a non-object entry falls back to an empty object, so the row
        // shows "00:00", the default marker, no days and an unchecked switch instead of failing.
        return new JSONObject();
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        view = mInflater.inflate(R.layout.item_alarm, viewGroup, false);
        aq = new AQuery(view);

        JSONObject item = getItem(position);

        aq.id(R.id.text_time).text(getFormatTime(item.optLong("time", 0)));
        aq.id(R.id.text_ampm).text(getAmPm(item.optLong("time", 0)));

        String week = "";

        // Keys "2" to "7" give the first six labels and "1" is appended last, and every label but
        // the final one carries a trailing space. For example, "2" and "4" set to true build "一 三
        // ", which is trimmed to "一 三" and shown as "一、三".
        if (item.optBoolean("2")) {
            week = week + "一 ";
        }
        if (item.optBoolean("3")) {
            week = week + "二 ";
        }
        if (item.optBoolean("4")) {
            week = week + "三 ";
        }
        if (item.optBoolean("5")) {
            week = week + "四 ";
        }
        if (item.optBoolean("6")) {
            week = week + "五 ";
        }
        if (item.optBoolean("7")) {
            week = week + "六 ";
        }
        if (item.optBoolean("1")) {
            week = week + "日";
        }

        aq.id(R.id.text_week).text(week.trim().replace(" ", "、"));
        aq.id(R.id.switch_alarm).checked(item.optBoolean("isChecked"));

        // The checked state is applied before the listener is attached, so binding a row does not
        // write back; the row is freshly inflated, so it has no earlier listener.
        Switch s = (Switch) aq.id(R.id.switch_alarm).getView();
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                try {
                    // put returns the same object that dataArray holds, so the array itself is
                    // updated before that object is passed on.
                    prt.setAlarmData(position, getItem(position).put("isChecked", b));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                prt.setAlarmManager(position);
            }
        });

        return view;
    }

    private String getFormatTime(long time) {
        // A time of 0 is treated as unset and shown as midnight.
        if (time == 0) {
            return "00:00";
        } else {
            // hh is the 12-hour hour, so 15:05 local time shows as "03:05" and getAmPm supplies
            // the marker.
            SimpleDateFormat format = new SimpleDateFormat("hh:mm");
            return format.format(new Date(time));
        }
    }

    private String getAmPm(long time) {
        if (time == 0) {
            return "上午";
        } else {
            SimpleDateFormat format = new SimpleDateFormat("a");
            return format.format(new Date(time));
        }
    }

    public void setData(JSONArray data) {
        dataArray = data;
        notifyDataSetChanged();
    }
}
