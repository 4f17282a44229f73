/*
 * Reads and writes strings in one private shared-preferences file. putString uses apply, so the
 * in-memory value changes at once and a getString right after sees it, while the disk write is
 * queued.
 */
package g.main;

import android.content.Context;

/**
 * Strings persisted in the SDK's shared preferences.
 */
public final class ApmMonitorTool {

    private static final String PREFERENCES_NAME = "gsdk_apm_monitor";

    private ApmMonitorTool() {
    }

    public static String getString(String key, Context context, String defaultValue) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void putString(String key, String value, Context context) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
