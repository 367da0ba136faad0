package com.allavio.radio.util;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.orhanobut.logger.Logger;

/**
 * AQuery callback for an API answer: code 200 with a body goes to onSuccess, anything else to
 * onApiError; onFinish follows either. The callers hand in their Context, which it does not need.
 */
abstract class ApiBaseCallback<T> extends AjaxCallback<T> {
    @Override
    public void callback(String url, T body, AjaxStatus status) {
        if (status.getCode() == 200 && body != null) {
            onSuccess(url, body, status);
        } else {
            onApiError(status.getCode(), status.getMessage());
        }
        onFinish();
    }

    public abstract void onSuccess(String url, T body, AjaxStatus status);

    public void onApiError(int code, String message) {
        Logger.e("api error " + getUrl() + " code:" + code + " " + message);
    }

    public abstract void onFinish();
}
