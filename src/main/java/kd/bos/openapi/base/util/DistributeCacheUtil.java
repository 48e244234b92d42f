/*
 * Values shared by every node, kept in the platform's distributed cache. Each cache type is its
 * own region, and a key is stored under the account it belongs to: the current request's account,
 * or the one passed in (any fixed text there makes the entry common to all accounts).
 */
package kd.bos.openapi.base.util;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

public final class DistributeCacheUtil {

    private DistributeCacheUtil() {
    }

    private static DistributeSessionlessCache getCache(String cacheType) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(cacheType);
    }

    private static String getCacheKey(String key, String accountId) {
        return accountId + "_" + key;
    }

    public static Object getCacheByKey(String cacheType, String key) {
        return getCache(cacheType).get(getCacheKey(key, RequestContext.get().getAccountId()));
    }

    public static String getCacheByKey(String cacheType, String key, String accountId) {
        Object value = getCache(cacheType).get(getCacheKey(key, accountId));
        return value == null ? null : value.toString();
    }

    public static void setCacheByKey(String cacheType, String key, String value, int timeout, TimeUnit unit) {
        getCache(cacheType).put(getCacheKey(key, RequestContext.get().getAccountId()), value, timeout, unit);
    }

    public static void setCacheByKey(String cacheType, String key, String value, String accountId,
            int timeOutInSeconds) {
        getCache(cacheType).put(getCacheKey(key, accountId), value, timeOutInSeconds, TimeUnit.SECONDS);
    }

    public static void removeCacheByKey(String cacheType, String key, String accountId) {
        getCache(cacheType).remove(getCacheKey(key, accountId));
    }
}
