/*
 * Implements the A/B test service. Init registers an activity lifecycle callback and a settings
 * config provider, then marks the service ready. Before init, registering an experiment only
 * stores its default value in a map, and lookups read that map. After init, both go through the
 * GsdkABTestSettings obtained from SettingsManager. A settings refresh is forced when a new
 * experiment is registered and is unforced when the app comes to the foreground, and a listener
 * passed to registerListener is told about the next update only.
 */
package com.bytedance.ttgame.module.abtest.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.news.common.settings.SettingsConfigProvider;
import com.bytedance.news.common.settings.api.SettingsData;
import com.bytedance.ttgame.framework.module.applog.AppLogContext;
import com.bytedance.ttgame.module.abtest.api.ABSettingUpdateListener;
import com.bytedance.ttgame.module.abtest.api.IABTestService;
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig;

import g.main.AgentService;
import g.main.ApmMonitorTool;
import g.main.SettingsManager;
import g.main.SettingsUpdateListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

/**
 * ab test impl.
 */
public class ABTestService implements IABTestService {

    /**
     * Keys under which ApmMonitorTool persists the last known user id and create time, so a
     * refresh with no logged-in user can reuse them.
     */
    private static final String KEY_CACHE_USER_ID = "key_ab_cache_user_id";
    private static final String KEY_CACHE_USER_TIME = "key_ab_cache_user_create_time";

    private Application mApplication;
    /**
     * Written and read only while mInited is false; once init runs, these entries are no longer
     * consulted and are never handed to the settings.
     */
    private Map<String, String> mDefaultValues = new ConcurrentHashMap<>();

    /**
     * Null until the first refresh that gets past the device-id check; read back through
     * getSdkOpenId and getCreateTime.
     */
    private String mCacheSdkOpenId;
    private String mCacheCreateTime;

    /**
     * Volatile so the flag set in init is seen by threads that later call registerExperiment or
     * getExperimentValue.
     */
    private volatile boolean mInited;
    private ABSettingUpdateListener mABSettingUpdateListener;

    @SuppressLint("NewApi")
    public void init(Context context) {
        Timber.tag("{IABTestService}").v("init.");

        // The lifecycle callback registration needs an Application, so the context is narrowed to
        // its application context first.
        mApplication = (Application) context.getApplicationContext();
        mApplication.registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
        AgentService.registerService(SettingsConfigProvider.class, new SettingsConfigProviderImpl());

        // Set only after the callbacks and provider are registered, so the settings path is taken
        // only once both are in place.
        mInited = true;
    }

    /**
     * Returns before touching the cached ids when no server device id exists yet; force goes
     * straight to SettingsManager.updateSettings.
     */
    private void updateSettings(boolean force) {
        if (TextUtils.isEmpty(AppLogContext.getInstance().getServerDeviceId())) {
            Timber.tag("{IABTestService}").v("perpare update Settings, but did is empty, ignore.");
            return;
        }

        String sdkOpenId = GameSdkConfig.getUniqueId();
        if (TextUtils.isEmpty(sdkOpenId)) {
            // no logged-in user yet, fall back to the values cached earlier
            sdkOpenId = ApmMonitorTool.getString(KEY_CACHE_USER_ID, mApplication, "");
            String createTime = ApmMonitorTool.getString(KEY_CACHE_USER_TIME, mApplication, "");

            // If nothing was persisted earlier, both cached fields become empty strings here.
            mCacheSdkOpenId = sdkOpenId;
            mCacheCreateTime = createTime;
            Timber.tag("{IABTestService}").v("sdkOpenId and createTime is empty, cache sdkOpenId: %s, cache createTime: %s.", sdkOpenId, createTime);
        } else {
            // Values from a logged-in user overwrite the persisted pair, so a later refresh with
            // no user reads these back.
            mCacheSdkOpenId = sdkOpenId;
            mCacheCreateTime = GameSdkConfig.getUserCreateTime();
            ApmMonitorTool.putString(KEY_CACHE_USER_ID, mCacheSdkOpenId, mApplication);
            ApmMonitorTool.putString(KEY_CACHE_USER_TIME, mCacheCreateTime, mApplication);
            Timber.tag("{IABTestService}").v("cache sdkOpenId and crreateTime. sdkOpenId: %s, createTime: %s.", mCacheSdkOpenId, mCacheCreateTime);
        }

        Timber.tag("{IABTestService}").v("==== update Settings. immediately:" + force);
        SettingsManager.updateSettings(force);
    }

    @Override
    public void registerExperiment(String experimentKey, String experimentPlan, String paramKey, String defaultValue) {
        if (!mInited) {
            Timber.tag("{IABTestService}").w("service doesn't init, can't register experiment.");
            mDefaultValues.put(experimentKey, defaultValue);
            return;
        }

        // A true result triggers a forced refresh with the new experiment; false is only logged.
        boolean force = SettingsManager.obtain(GsdkABTestSettings.class).register(experimentKey, experimentPlan, paramKey, defaultValue);
        if (force) {
            Timber.tag("{IABTestService}").v("register experiment, key = " + experimentKey);

            updateSettings(force);
        } else {
            Timber.tag("{IABTestService}").v(String.format("the key: %s has been registered.", experimentKey));
        }
    }

    @Override
    public void registerListener(ABSettingUpdateListener listener) {
        Timber.tag("{IABTestService}").v("register ABSettingUpdateListener.");
        this.mABSettingUpdateListener = listener;
        // Only the latest listener is kept; calling this twice before an update drops the first
        // one.
        SettingsManager.registerListener(mSettingsUpdateListener, false);
    }

    // one-shot: forwards the next settings update to the registered listener, then unregisters itself
    private SettingsUpdateListener mSettingsUpdateListener = new SettingsUpdateListener() {

        @Override
        public void onSettingsUpdate(SettingsData data) {
            // The field is cleared before the callback runs, so each registered listener fires at
            // most once.
            ABSettingUpdateListener listener = mABSettingUpdateListener;
            mABSettingUpdateListener = null;
            if (listener != null) {
                listener.onSettingUpdate();
            }
            SettingsManager.unregisterListener(this);
        }
    };

    @Override
    public String getExperimentValue(String key) {
        if (mInited) {
            GsdkABTestSettings settings = SettingsManager.obtain(GsdkABTestSettings.class);
            return settings.getValue(key);
        } else {
            Timber.tag("{IABTestService}").w("service doesn't init, can't get experiment vaule.");
            // Returns null for any key not registered before init.
            return mDefaultValues.get(key);
        }
    }

    Context getApplicationContext() {
        return mApplication;
    }

    public String getSdkOpenId() {
        return mCacheSdkOpenId;
    }

    public String getCreateTime() {
        return mCacheCreateTime;
    }

    @SuppressLint("NewApi")
    class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

        /**
         * Activities started but not yet stopped; zero or less means the app is in the background.
         */
        private int startedCount;

        // Is called when creating an Activity at first time.
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // stub. Not use this method, use onActivityStarted() instead
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Example: A starts (0→1, refresh), B starts (1→2, no refresh), A stops (2→1), B stops
            // (1→0). The next start refreshes again. Resetting to 0 removes any negative count
            // before incrementing.
            if (startedCount <= 0) {
                //app into foreground
                Timber.tag("{IABTestService}").v("app is in foreground.");
                if (mInited) {
                    updateSettings(false);
                } else {
                    Timber.tag("{IABTestService}").w("service doesn't init, can't update settings.");
                }
                startedCount = 0;
            }
            startedCount++;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // stub. Not use this method, use onActivityStopped instead
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedCount--;

            // Clamping to 0 keeps the count from drifting negative when stops outnumber starts.
            if (startedCount <= 0) {
                //app into background
                Timber.tag("{IABTestService}").v("app is in background.");
                startedCount = 0;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // stub
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // stub
        }
    }
}
