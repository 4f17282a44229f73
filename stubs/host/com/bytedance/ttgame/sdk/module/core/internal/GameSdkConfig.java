/*
 * Keeps the user in static fields, both empty until setUser.
 */
package com.bytedance.ttgame.sdk.module.core.internal;

/**
 * Stand-in for the SDK core's user state; sign-in is not rebuilt here, so the host sets the
 * logged-in user at login, and empty strings at logout.
 */
public final class GameSdkConfig {

    private static volatile String sUniqueId = "";
    private static volatile String sUserCreateTime = "";

    private GameSdkConfig() {
    }

    /**
     * @return the logged-in user's SDK open id, empty while nobody is logged in.
     */
    public static String getUniqueId() {
        return sUniqueId;
    }

    public static String getUserCreateTime() {
        return sUserCreateTime;
    }

    public static void setUser(String uniqueId, String userCreateTime) {
        sUniqueId = uniqueId;
        sUserCreateTime = userCreateTime;
    }
}
