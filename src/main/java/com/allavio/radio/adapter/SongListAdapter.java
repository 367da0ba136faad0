/*
 * Renders a song list from a JSONArray and treats the first entry as the one now playing. getView
 * inflates a new item_song row and shows a start ~ end range, where addTime computes the end from
 * the start time and the duration. It also sets the title and shows the composer, artist,
 * publisher and album holders only when their strings are non-empty. Only row 0 reveals the
 * playing holder, with an auto-playing GIF that Fresco loads from the app assets. setData replaces
 * the array and triggers a redraw.
 */
package com.allavio.radio.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.allavio.radio.R;
import com.allavio.radio.util.PrtString;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongListAdapter extends BaseAdapter {
    private static final String TAG = SongListAdapter.class.getSimpleName();

    private Context ctx;
    private LayoutInflater mInflater;
    /**
     * Reassigned by every getView call, so it only refers to the most recently bound row.
     */
    private AQuery aq;

    private JSONArray dataArray;

    public SongListAdapter(Context context) {
        ctx = context;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        view = mInflater.inflate(R.layout.item_song, viewGroup, false);
        aq = new AQuery(view);
        JSONObject item = getItem(position);

        // The start text is passed through PrtString.getString, but addTime works on the raw
        // startime and duration strings, which must both be in HH:mm:ss form.
        aq.id(R.id.text_time).text(PrtString.getString(item.optString("startime")) + " ~ "
                + addTime(item.optString("startime"), item.optString("duration")));
        aq.id(R.id.text_title).text(PrtString.getString(item.optString("title")));

        // A key that is missing or holds an empty string hides the whole holder; otherwise the
        // holder is made visible and filled.
        if (item.optString("composer").isEmpty()) {
            aq.id(R.id.holder_composer).gone();
        } else {
            aq.id(R.id.holder_composer).visible();
            aq.id(R.id.text_composer).text(PrtString.getString(item.optString("composer")));
        }

        if (item.optString("artist").isEmpty()) {
            aq.id(R.id.holder_artist).gone();
        } else {
            aq.id(R.id.holder_artist).visible();
            aq.id(R.id.text_artist).text(PrtString.getString(item.optString("artist")));
        }

        if (item.optString("publisher").isEmpty()) {
            aq.id(R.id.holder_publisher).gone();
        } else {
            aq.id(R.id.holder_publisher).visible();
            aq.id(R.id.text_publisher).text(PrtString.getString(item.optString("publisher")));
        }

        if (item.optString("album").isEmpty()) {
            aq.id(R.id.holder_album).gone();
        } else {
            aq.id(R.id.holder_album).visible();
            aq.id(R.id.text_album).text(PrtString.getString(item.optString("album")));
        }

        // The holder is hidden first so that only row 0 shows the playing indicator; the position
        // decides this, not any flag in the entry.
        aq.id(R.id.holder_playing).gone();

        if (position == 0) {
            aq.id(R.id.holder_playing).visible();

            Uri uri = Uri.parse("asset:///music_now_play_anim.gif");
            SimpleDraweeView mAnimatorView = (SimpleDraweeView) aq.id(R.id.img_playnow).getView();
            DraweeController controller =
                    Fresco.newDraweeControllerBuilder()
                            .setUri(uri)
                            .setAutoPlayAnimations(true)
                            .build();
            mAnimatorView.setController(controller);
        }

        return view;
    }

    public void setData(JSONArray data) {
        dataArray = data;
        notifyDataSetChanged();
    }

    private String addTime(String startTime, String duration) {
        // Both strings are parsed as a time of day, and only their hour, minute and second fields
        // are used, so the date part of the parsed values plays no role.
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");

        try {
            Date d1 = f.parse(startTime);
            Date d2 = f.parse(duration);

            // Add the fields of both times; Time normalizes any overflow.
            int s = d1.getSeconds() + d2.getSeconds();
            // Example: start 10:59:30 plus duration 00:01:45 gives 10:60:75, which becomes
            // 11:01:15. A sum past 24 hours wraps around, so 23:30:00 plus 01:00:00 prints
            // 00:30:00.
            int min = d1.getMinutes() + d2.getMinutes();
            int h = d1.getHours() + d2.getHours();
            // Time.toString prints HH:mm:ss, so the end always shows seconds, while the start is
            // shown as it was given.
            return new Time(h, min, s).toString();
        } catch (ParseException e) {
            e.printStackTrace();
            // A string that does not parse as HH:mm:ss makes the end text equal to the raw start
            // string.
            return startTime;
        }
    }
}
