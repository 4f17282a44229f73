/*
 * Builds the settings URL anew for each fetch. It takes the server base, then the device id and
 * the user from ABTestService, then one experiment_key, experiment_plan and param_key triple per
 * registered experiment. SettingsManager calls it on its fetch thread, so every fetch reads the
 * current state.
 */
package com.bytedance.ttgame.module.abtest.impl;

import android.net.Uri;

import com.bytedance.news.common.settings.SettingsConfigProvider;
import com.bytedance.ttgame.core.BuildConfig;
import com.bytedance.ttgame.framework.module.applog.AppLogContext;
import com.bytedance.ttgame.module.abtest.api.IABTestService;

import g.main.AgentService;
import g.main.SettingsManager;

import java.util.Map;

/**
 * The settings request: the device, the user, and each registered experiment.
 */
public class SettingsConfigProviderImpl implements SettingsConfigProvider {

    /**
     * System property that points the settings requests at another server.
     */
    public static final String PROPERTY_SERVER_URL = "gsdk.settings.server_url";

    @Override
    public String getRequestUrl() {
        // An ABTestService must be registered under IABTestService before any fetch. Otherwise
        // getService returns null and the next call throws.
        ABTestService service = (ABTestService) AgentService.getService(IABTestService.class);
        // When the system property is set, it replaces BuildConfig.SERVER_URL. The order of the
        // parameters here makes the query start "device_id=…&sdk_open_id=…&create_time=…", which
        // the tests check.
        Uri.Builder builder = Uri.parse(System.getProperty(PROPERTY_SERVER_URL, BuildConfig.SERVER_URL)).buildUpon()
                .appendQueryParameter("device_id", AppLogContext.getInstance().getServerDeviceId())
                .appendQueryParameter("sdk_open_id", service.getSdkOpenId())
                .appendQueryParameter("create_time", service.getCreateTime());
        // With two experiments registered, experiment_key appears twice, each followed by its own
        // plan and param key, in the map's iteration order.
        for (Map.Entry<String, GsdkABTestSettings.Experiment> entry
                : SettingsManager.obtain(GsdkABTestSettings.class).mExperiments.entrySet()) {
            builder.appendQueryParameter("experiment_key", entry.getKey())
                    .appendQueryParameter("experiment_plan", entry.getValue().plan)
                    .appendQueryParameter("param_key", entry.getValue().paramKey);
        }
        return builder.build().toString();
    }
}
