// Stand-in for the host platform: the store behind the cache stand-ins, entries with a time-out.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class TimedMap {
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();
    private final long defaultMillis;

    TimedMap(long defaultMillis) {
        this.defaultMillis = defaultMillis;
    }

    Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] > 0 && (Long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return entry[0];
    }

    void put(String key, Object value, long millis) {
        long ttl = millis > 0 ? millis : defaultMillis;
        entries.put(key, new Object[] {value, ttl > 0 ? System.currentTimeMillis() + ttl : 0L});
    }

    void remove(String key) {
        entries.remove(key);
    }

    void clear() {
        entries.clear();
    }
}
