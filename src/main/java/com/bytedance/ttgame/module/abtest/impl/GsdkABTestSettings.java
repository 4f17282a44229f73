/*
 * Keeps the registered experiments by key and resolves each one's value from the latest fetched
 * settings. SettingsManager.obtain holds the single instance, so SettingsConfigProviderImpl sees
 * the same registry and puts every entry into the request query, and getValue reads what the
 * server answered for it.
 */
package com.bytedance.ttgame.module.abtest.impl;

import com.bytedance.news.common.settings.api.SettingsData;

import org.json.JSONObject;

import g.main.SettingsManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registered experiments, and their values in the fetched settings.
 */
public class GsdkABTestSettings {

    /**
     * Package-visible so that SettingsConfigProviderImpl can iterate it; the concurrent map lets a
     * key be registered while the fetch thread iterates it, without a
     * ConcurrentModificationException.
     */
    final Map<String, Experiment> mExperiments = new ConcurrentHashMap<>();

    /**
     * @return true only for a key not registered yet.
     */
    public boolean register(String experimentKey, String experimentPlan, String paramKey, String defaultValue) {
        return mExperiments.putIfAbsent(experimentKey, new Experiment(experimentPlan, paramKey, defaultValue)) == null;
    }

    /**
     * @return the value that the server sent for the experiment under its param key, else its
     * registered default; null for a key never registered.
     */
    public String getValue(String key) {
        Experiment experiment = mExperiments.get(key);
        if (experiment == null) {
            return null;
        }
        SettingsData data = SettingsManager.getSettingsData();
        // For example, settings {"exp_button_color":{"button_color":"red"}} with param key
        // button_color give "red". No fetch yet, no object under the key, or an object that lacks
        // the param each give the default.
        JSONObject values = data == null ? null : data.getSettings().optJSONObject(key);
        return values != null && values.has(experiment.paramKey) ? values.optString(experiment.paramKey) : experiment.defaultValue;
    }

    static class Experiment {
        final String plan;
        final String paramKey;
        final String defaultValue;

        Experiment(String plan, String paramKey, String defaultValue) {
            this.plan = plan;
            this.paramKey = paramKey;
            this.defaultValue = defaultValue;
        }
    }
}
