// Stand-in for the host platform: hands out cache regions by name.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, LocalMemoryCache> local = new ConcurrentHashMap<>();
    private final Map<String, DistributeSessionlessCache> distributed = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** The local region of that name and type; a new one keeps entries for timeoutSeconds (0: no limit). */
    public LocalMemoryCache getOrCreateLocalMemoryCache(String region, String type, int timeoutSeconds) {
        return local.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(timeoutSeconds));
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return distributed.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }
}
