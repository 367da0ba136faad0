/*
 * Renders a programme schedule from a JSONArray. getView inflates a new item_list_program row and
 * styles it by the entry's nowPlaying flag. A playing entry shows an auto-playing GIF from the app
 * assets through Fresco and gets the highlighted background; other entries hide the indicator and
 * get the off background. The row then shows the name, the host, a start ~ end range in 24-hour
 * time and an optional HTML memo, and the small picture loads through Glide. setData replaces the
 * array and triggers a redraw.
 */
package com.allavio.radio.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.allavio.radio.R;
import com.allavio.radio.util.PrtString;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramAdapter extends BaseAdapter {
    private static final String TAG = ProgramAdapter.class.getSimpleName();

    private Context ctx;
    private LayoutInflater mInflater;
    /**
     * Reassigned by every getView call, so it only refers to the most recently bound row.
     */
    private AQuery aq;

    private JSONArray dataArray;

    public ProgramAdapter(Context context) {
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
        view = mInflater.inflate(R.layout.item_list_program, viewGroup, false);
        aq = new AQuery(view);

        JSONObject item = getItem(position);

        if (item.optBoolean("nowPlaying")) {
            aq.id(R.id.img_playnow).visible();
            aq.id(R.id.text_memo).background(R.drawable.selector_shape_program);
            aq.id(R.id.layout_small_text).background(R.drawable.selector_shape_program);

            Uri uri = Uri.parse("asset:///music_now_play_anim.gif");
            SimpleDraweeView mAnimatorView = (SimpleDraweeView) aq.id(R.id.img_playnow).getView();
            DraweeController controller =
                    Fresco.newDraweeControllerBuilder()
                            .setUri(uri)
                            .setAutoPlayAnimations(true)
                            .build();
            mAnimatorView.setController(controller);

        } else {
            aq.id(R.id.img_playnow).gone();
            // The off backgrounds replace whatever the layout declares for text_memo and
            // layout_small_text.
            aq.id(R.id.text_memo).background(R.drawable.shape_program_off_bg);
            aq.id(R.id.layout_small_text).background(R.drawable.shape_program_off_bg);
        }

        aq.id(R.id.text_name).text(item.optString("name"));
        aq.id(R.id.text_host).text(item.optString("host"));
        // A missing start or end reads as 0 and shows as "未定", so an entry with only a start time
        // gives something like "08:00 ~ 未定".
        aq.id(R.id.text_time).text(getDateFromNow(item.optLong("time_start")) + " ~ " + getDateFromNow(item.optLong("time_end")));
        // An absent content key also yields an empty string, which hides the memo. Otherwise the
        // text goes through PrtString.getString before HTML parsing, so any tags in it become
        // styled text.
        if (item.optString("content").isEmpty()) {
            aq.id(R.id.text_memo).gone();
        } else {
            aq.id(R.id.text_memo).text(Html.fromHtml(PrtString.getString(item.optString("content")))).visible();
        }
        String coverUrl = item.optString("pic_small");
        Glide.with(ctx).load(coverUrl).centerCrop()
                .placeholder(R.drawable.placeholder_list_l)
                .crossFade()
                .into(aq.id(R.id.img_title).getImageView());

        return view;
    }

    /**
     * Formats an absolute epoch-millisecond time as 24-hour HH:mm in the default time zone, and it
     * does not compute a distance from now; 0 means the time is unknown.
     */
    public String getDateFromNow(long timePublished) {
        if (timePublished == 0) {
            return "未定";
        }
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(new Date(timePublished));
    }

    public void setData(JSONArray data) {
        dataArray = data;
        notifyDataSetChanged();
    }
}
