// Stand-in for the host platform: the distributed cache, kept in this JVM with time-outs.
package kd.bos.cache;

import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private final TimedMap map = new TimedMap(0);

    public Object get(String key) {
        return map.get(key);
    }

    public void put(String key, Object value, int timeout, TimeUnit unit) {
        map.put(key, value, unit.toMillis(timeout));
    }

    public void remove(String key) {
        map.remove(key);
    }
}
