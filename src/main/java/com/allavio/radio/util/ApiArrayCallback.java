package com.allavio.radio.util;

import android.content.Context;

import org.json.JSONArray;

/**
 * API callback for an answer that is a JSON array.
 */
public abstract class ApiArrayCallback extends ApiBaseCallback<JSONArray> {

    public ApiArrayCallback(Context context) {
    }
}
