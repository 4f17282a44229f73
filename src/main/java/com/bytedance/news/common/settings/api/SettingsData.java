/*
 * Wraps the JSON object parsed from one settings response. GsdkABTestSettings looks up each
 * experiment's values in it by experiment key.
 */
package com.bytedance.news.common.settings.api;

import org.json.JSONObject;

/**
 * The settings that one fetch returned: the server's JSON.
 */
public class SettingsData {

    private final JSONObject mSettings;

    public SettingsData(JSONObject settings) {
        mSettings = settings;
    }

    public JSONObject getSettings() {
        return mSettings;
    }
}
