/*
 * Local memory caches of the open API, one region per account and cache type, handed out by the
 * host's CacheFactory. A region is created on first use, with the time-out given then (0: entries
 * stay until removed). Keys are prefixed with their cache type (getNewCacheKey). setCacheByKey
 * with a time-out gives that entry its own expiry, whatever the region's.
 */
package kd.bos.openapi.common.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;

public class CacheUtil {

    private CacheUtil() {
    }

    public static LocalMemoryCache getLocalMemoryCache(String cacheType, String accountId) {
        return getLocalMemoryCache(cacheType, 0, accountId);
    }

    public static LocalMemoryCache getLocalMemoryCache(String cacheType, int timeOutInSeconds, String accountId) {
        return CacheFactory.getCommonCacheFactory().getOrCreateLocalMemoryCache(accountId, cacheType, timeOutInSeconds);
    }

    public static String getNewCacheKey(String cacheType, String key) {
        return cacheType + "_" + key;
    }

    public static Object getCacheByKey(String cacheType, String key, String accountId) {
        return getLocalMemoryCache(cacheType, accountId).get(getNewCacheKey(cacheType, key));
    }

    public static void setCacheByKey(String cacheType, String key, Object value, int timeOutInSeconds, String accountId) {
        getLocalMemoryCache(cacheType, timeOutInSeconds, accountId).put(getNewCacheKey(cacheType, key), value,
                timeOutInSeconds);
    }
}
