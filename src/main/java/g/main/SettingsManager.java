/*
 * Runs each settings fetch on one background thread. The fetch asks the registered
 * SettingsConfigProvider for the URL, parses the body as JSON, stores it as the current
 * SettingsData and then tells every listener. A failed request or unparsable body keeps the
 * previous data and tells no listener. obtain creates each settings class once, by reflection, and
 * every caller shares that instance.
 */
package g.main;

import com.bytedance.news.common.settings.SettingsConfigProvider;
import com.bytedance.news.common.settings.api.SettingsData;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Fetches the settings through the registered {@link SettingsConfigProvider} and holds the one
 * instance of each settings class.
 */
public final class SettingsManager {

    /**
     * One instance per settings class, filled lazily by obtain.
     */
    private static final Map<Class<?>, Object> sSettings = new ConcurrentHashMap<>();
    private static final Set<SettingsUpdateListener> sListeners = new CopyOnWriteArraySet<>();
    // one thread, so fetches run in the order they were asked for
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static volatile SettingsData sSettingsData;

    private SettingsManager() {
    }

    public static <T> T obtain(Class<T> clazz) {
        // computeIfAbsent runs the constructor at most once per class, even when callers race. The
        // class needs a public no-arg constructor, or obtain throws IllegalStateException.
        return clazz.cast(sSettings.computeIfAbsent(clazz, c -> {
            try {
                return c.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    /**
     * The settings of the last fetch that succeeded, or null before one has.
     */
    public static SettingsData getSettingsData() {
        return sSettingsData;
    }

    /**
     * Fetches the settings off the calling thread; every call fetches at once, forced or not.
     */
    public static void updateSettings(boolean force) {
        sExecutor.execute(() -> {
            // The URL is built when the task runs, not when it is queued, so it includes
            // experiments registered between the two.
            String url = AgentService.getService(SettingsConfigProvider.class).getRequestUrl();
            try (InputStream in = new URL(url).openStream()) {
                SettingsData data = new SettingsData(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                // Stored before the listeners run, so a listener that calls getSettingsData or
                // GsdkABTestSettings.getValue sees this fetch's data.
                sSettingsData = data;
                for (SettingsUpdateListener listener : sListeners) {
                    listener.onSettingsUpdate(data);
                }
            } catch (IOException | JSONException e) {
                Timber.tag("{SettingsManager}").w(e, "update settings failed.");
            }
        });
    }

    /**
     * The boolean is ignored. Adding the same listener twice keeps one entry, because the set
     * skips duplicates.
     */
    public static void registerListener(SettingsUpdateListener listener, boolean b) {
        sListeners.add(listener);
    }

    public static void unregisterListener(SettingsUpdateListener listener) {
        sListeners.remove(listener);
    }
}
