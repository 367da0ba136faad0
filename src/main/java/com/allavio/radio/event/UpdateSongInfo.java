package com.allavio.radio.event;

import org.json.JSONObject;

/**
 * Event wrapping song JSON; getSongInfo returns the held object itself.
 */
public class UpdateSongInfo {
    private JSONObject data;

    public UpdateSongInfo(JSONObject json) {
        this.data=json;
    }

    public JSONObject getSongInfo() {
        return data;
    }
}
