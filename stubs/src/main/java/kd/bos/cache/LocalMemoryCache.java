// Stand-in for the host platform: an in-memory cache region of this JVM.
package kd.bos.cache;

public class LocalMemoryCache {
    private final TimedMap map;

    LocalMemoryCache(int timeoutSeconds) {
        this.map = new TimedMap(timeoutSeconds * 1000L);
    }

    public Object get(String key) {
        return map.get(key);
    }

    public void put(String key, Object value) {
        map.put(key, value, 0);
    }

    /** Puts an entry that expires after its own time-out (0: the region's). */
    public void put(String key, Object value, int timeoutSeconds) {
        map.put(key, value, timeoutSeconds * 1000L);
    }

    public void remove(String... keys) {
        for (String key : keys) {
            map.remove(key);
        }
    }

    public void clear() {
        map.clear();
    }
}
