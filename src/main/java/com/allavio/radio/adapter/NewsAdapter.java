/*
 * Renders news entries from a JSONArray and picks the image layout for each entry. setData stores
 * a home flag together with the array. getView inflates a new item_list_news row, hides the big
 * image, the small image and the small-text block, sets the title and subtitle, and then reveals
 * views depending on the flag. On the home list the entry's layout string picks a big cover, a
 * small cover or a text block with a side image; elsewhere every entry uses the text block. Covers
 * load asynchronously through Glide with a placeholder and a cross-fade.
 */
package com.allavio.radio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;
import com.allavio.radio.Prt;
import com.allavio.radio.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsAdapter extends BaseAdapter {
    private static final String TAG = NewsAdapter.class.getSimpleName();

    private Context ctx;
    private LayoutInflater mInflater;
    /**
     * Reassigned by every getView call, so it only refers to the most recently bound row.
     */
    private AQuery aq;

    private JSONArray dataArray;
    private boolean isHome;

    public NewsAdapter(Context context) {
        ctx = context;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        isHome = false;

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
        // Unlike the alarm list, a bad index or a non-object entry yields null here.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        view = mInflater.inflate(R.layout.item_list_news, viewGroup, false);
        aq = new AQuery(view);

        JSONObject item = getItem(position);

        // Hiding all optional views first means each layout branch only reveals what it uses; an
        // unrecognised layout string on the home list leaves all three hidden.
        aq.id(R.id.img_title_big).gone();
        aq.id(R.id.img_title_small).gone();

        aq.id(R.id.layout_small_text).gone();

        aq.id(R.id.text_title).text(item.optString("title"));
        aq.id(R.id.text_summary).text(item.optString("subtitle"));
        String coverUrl = item.optString("cover");

        String layout = item.optString("layout");

        if (isHome) {
            if (layout.equals("2_column")) {
                // The height comes from a static value on the application class and is passed as
                // pixels, since the dip flag is false.
                aq.id(R.id.img_title_big).height(Prt.height_news_big, false).visible();

                Glide.with(ctx).load(coverUrl).centerCrop()
                        .placeholder(R.drawable.placeholder_index_m)
                        .crossFade()
                        .into(aq.id(R.id.img_title_big).getImageView());

            } else if (layout.equals("1_column")) {
                aq.id(R.id.img_title_small).height(Prt.height_news_small, false).visible();
                Glide.with(ctx).load(coverUrl).centerCrop()
                        .placeholder(R.drawable.placeholder_index_s)
                        .crossFade()
                        .into(aq.id(R.id.img_title_small).getImageView());
            } else if (layout.equals("1_column_text")) {

                // Here the dip flag is true, so AQuery converts 93 and 113 from
                // density-independent units to pixels.
                aq.id(R.id.img_title).height(93, true).visible();
                aq.id(R.id.layout_small_text).
                        height(113, true).visible();

                Glide.with(ctx).load(coverUrl)
                        .centerCrop()
                        .placeholder(R.drawable.placeholder_list_l)
                        .crossFade()
                        .into(aq.id(R.id.img_title).getImageView());
            }
        } else {

            // Outside the home list the layout string is ignored and every row uses the text block
            // with img_title.
            aq.id(R.id.layout_small_text).visible();
            Glide.with(ctx).load(coverUrl).centerCrop()
                    .placeholder(R.drawable.placeholder_list_l)
                    .crossFade()
                    .into(aq.id(R.id.img_title).getImageView());
        }

        return view;
    }

    public void setData(JSONArray data, boolean home) {
        // The flag is set before notifyDataSetChanged, so the redraw already uses it.
        isHome = home;
        dataArray = data;
        notifyDataSetChanged();
    }

}
