/*
 * Full-screen ad built from a JSON item passed as the "item" string extra. Glide loads the image,
 * and only once it is ready is the ad layout shown, the click handler attached and the close
 * button scheduled for two seconds later. Tapping the image finishes this activity and opens the
 * item's url with ACTION_VIEW; close and back only finish.
 */
package com.allavio.radio.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.orhanobut.logger.Logger;
import com.allavio.radio.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BigADActivity extends Activity {
    static final String TAG = BigADActivity.class.getSimpleName();
    private AQuery aq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
        Logger.d("BigADActivity");
        aq = new AQuery(this);
        // The close button starts hidden so the ad is on screen for at least two seconds before it
        // can be dismissed.
        aq.id(R.id.text_close).invisible();
        try {
            // Malformed JSON is only logged, and the close button then never appears, so back is
            // the only way out.
            setAdView(new JSONObject(getIntent().getStringExtra("item")));
        } catch (JSONException e) {
            Logger.e(e.getLocalizedMessage());
        }
    }

    private void setAdView(final JSONObject item) {
        Logger.d("bigad:" + item.optString("title") + " " + item.optString("image_big"));
        // If the image never loads, onResourceReady is not called, so the click handler, close
        // button and show logging never happen.
        Glide.with(this)
                .load(item.optString("image_big"))
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(aq.id(R.id.img_ad).getImageView()) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation anim) {
                        super.onResourceReady(resource, anim);
                        aq.id(R.id.img_ad).image(resource).clicked(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                logADClicked(item);
                                // Finishing before starting the viewer means that returning from
                                // the viewer skips this ad.
                                startMainActivity();
                                Uri uri = Uri.parse(item.optString("url"));
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        });
                        aq.id(R.id.layout_ad).visible();
                        showCloseBtn();
                        logADShow(item);
                    }
                });
    }

    private void showCloseBtn() {
        // The Handler is created on the main thread, so the delayed button setup runs on the UI
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                aq.id(R.id.text_close).animate(R.anim.fade_in).visible().clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startMainActivity();
                    }
                });
            }
        }, 2000);
    }

    private void startMainActivity() {
        // Only finishes, so the user returns to whatever activity sits below in the back stack.
        finish();
    }

    private String getlabelId(final JSONObject item) {
        // Joins id and title, e.g. id 12 and title "Spring" give "12_Spring".
        return item.optString("id") + "_" + item.optString("title");
    }

    private void logADClicked(final JSONObject item) {
    }

    private void logADShow(final JSONObject item) {
    }

    @Override
    public void onBackPressed() {
        // Back takes the same exit as the close button.
        startMainActivity();
    }
}
