/*
 * Splash screen that hides the ad image, fades in the logo and text, and after two seconds opens
 * MainActivity with "isFromLogo" set to true before finishing. getAdBigList fetches the list of
 * big ads from the server through AQuery, with the response cached for Prt.EXPIRE_TIME. It then
 * loads one randomly chosen entry's image into the ad view.
 */
package com.allavio.radio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.orhanobut.logger.Logger;
import com.allavio.radio.Prt;
import com.allavio.radio.R;
import com.allavio.radio.util.ApiArrayCallback;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogoActivity extends Activity {
    static final String TAG = LogoActivity.class.getSimpleName();
    private AQuery aq;
    private JSONObject item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_logo);
        aq = new AQuery(this);
        aq.id(R.id.img_ad).invisible();
        // The views are set to gone first so the fade-in animation starts from hidden.
        aq.id(R.id.img_logo).gone();
        aq.id(R.id.img_text).gone();
        aq.id(R.id.img_logo).animate(R.anim.fade_in_landing).visible();
        aq.id(R.id.img_text).animate(R.anim.fade_in_landing).visible();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the user has already left, MainActivity is not started, but finish still
                // runs.
                if (!isFinishing()) {
                    Intent intent = new Intent();
                    intent.setClass(LogoActivity.this, MainActivity.class);
                    intent.putExtra("isFromLogo", true);
                    startActivity(intent);
                }
                finish();
            }
        }, 2000);

    }

    private void getAdBigList() {
        // Reset to an empty object so the field is not null before a response arrives.
        item = new JSONObject();
        String adQuery = Prt.PRT_SERVER + "/ad/big";
        Logger.d("queryUrl " + adQuery);
        // A cached response younger than Prt.EXPIRE_TIME (ten minutes) is reused instead of asking
        // the server again.
        aq.ajax(adQuery, JSONArray.class, Prt.EXPIRE_TIME, new ApiArrayCallback(this) {

            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                int size = json.length();
                // Picks a uniform index below size, e.g. 0 to 3 for four ads.
                final int index = new Random().nextInt(size);
                Logger.d("size:" + size + " index:" + index);
                item = json.optJSONObject(index);
                Glide.with(LogoActivity.this)
                        .load(item.optString("image_big"))
                        .asBitmap()
                        .centerCrop().placeholder(R.drawable.pic_set_s)
                        .into(aq.id(R.id.img_ad).getImageView());
            }

            @Override
            public void onApiError(int code, String msg) {
                super.onApiError(code, msg);
            }

            @Override
            public void onFinish() {
            }
        });
    }
}
