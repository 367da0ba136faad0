package com.allavio.radio.util;

import android.content.Context;

import org.json.JSONObject;

/**
 * API callback for an answer that is a JSON object.
 */
public abstract class ApiCallback extends ApiBaseCallback<JSONObject> {

    public ApiCallback(Context context) {
    }
}
