package com.bytedance.news.common.settings;

/**
 * Asked by the settings manager for the request of each settings fetch.
 */
public interface SettingsConfigProvider {

    /**
     * @return the full URL of the settings request, with its query.
     */
    String getRequestUrl();
}
