/*
 * Static map from an interface class to its service. Registering again for the same class replaces
 * the earlier service, and a class that was never registered gives null.
 */
package g.main;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the SDK's services, each under its interface.
 */
public final class AgentService {

    private static final Map<Class<?>, Object> sServices = new ConcurrentHashMap<>();

    private AgentService() {
    }

    public static <T> void registerService(Class<T> clazz, T service) {
        sServices.put(clazz, service);
    }

    public static <T> T getService(Class<T> clazz) {
        return clazz.cast(sServices.get(clazz));
    }
}
