// Stand-in for the host platform: configuration values (Java system properties) and change listeners.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ConfigurationUtil {
    private static final Map<String, List<BiConsumer<String, String>>> LISTENERS = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    /** The value, or null when it is not set. */
    public static String getString(String key) {
        return System.getProperty(key);
    }

    /** Calls the listener with the key and the new value each time the key is set through setProperty. */
    public static void observeChange(String key, BiConsumer<String, String> listener) {
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** Sets (or, for null, clears) the value, then tells the key's listeners. */
    public static void setProperty(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        for (BiConsumer<String, String> listener : LISTENERS.getOrDefault(key, List.of())) {
            listener.accept(key, value);
        }
    }
}
