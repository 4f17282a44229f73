/*
 * Holds one device id for the process, empty until setServerDeviceId is called.
 */
package com.bytedance.ttgame.framework.module.applog;

/**
 * Stand-in for the SDK's analytics module, which is not rebuilt here: that module gets the server
 * device id when it registers the device; here the host sets it.
 */
public final class AppLogContext {

    private static final AppLogContext INSTANCE = new AppLogContext();

    private volatile String mServerDeviceId = "";

    public static AppLogContext getInstance() {
        return INSTANCE;
    }

    public String getServerDeviceId() {
        return mServerDeviceId;
    }

    public void setServerDeviceId(String serverDeviceId) {
        mServerDeviceId = serverDeviceId;
    }
}
