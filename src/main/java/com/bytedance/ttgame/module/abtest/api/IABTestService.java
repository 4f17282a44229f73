/*
 * registerExperiment gives a key its plan, the server param key and a default; getExperimentValue
 * gives the server's value for that param, else the default.
 */
package com.bytedance.ttgame.module.abtest.api;

/**
 * What a game calls to register A/B-test experiments and read their values.
 */
public interface IABTestService {

    void registerExperiment(String experimentKey, String experimentPlan, String paramKey, String defaultValue);

    void registerListener(ABSettingUpdateListener listener);

    String getExperimentValue(String key);
}
