/*
 * Called on SettingsManager's fetch thread, after the new data has been stored.
 */
package g.main;

import com.bytedance.news.common.settings.api.SettingsData;

/**
 * Called with each settings update that {@link SettingsManager} fetched.
 */
public interface SettingsUpdateListener {

    void onSettingsUpdate(SettingsData data);
}
