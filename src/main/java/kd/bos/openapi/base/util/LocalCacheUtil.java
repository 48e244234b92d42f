/*
 * Wraps per-tenant local memory caches. CacheUtil returns each cache by cache type and the current
 * request's account id, and every raw key is rewritten with CacheUtil.getNewCacheKey before get,
 * put or remove. The class-based overloads use the class's full name as the cache type, so reads
 * must use the same class that the value was stored under.
 */
package kd.bos.openapi.base.util;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.CacheUtil;
import kd.sdk.annotation.SdkInternal;

/**
 * 本地缓存操作的工具类，缓存按缓存类型和当前租户的账套区分。
 */

@SdkInternal
public class LocalCacheUtil {

	private static Log logger = LogFactory.getLog(LocalCacheUtil.class);

    private static LocalMemoryCache getLocalMemoryCache(String cacheType) {
        // Needs a current RequestContext to obtain the account id.
        return CacheUtil.getLocalMemoryCache(cacheType, RequestContext.get().getAccountId());
    }

    private static LocalMemoryCache getLocalMemoryCache(String cacheType, int timeOutInSeconds) {

        // The timeout is passed only when the cache is obtained; the type and account still select
        // it.
        return CacheUtil.getLocalMemoryCache(cacheType, timeOutInSeconds, RequestContext.get().getAccountId());
    }

    /**
     * 根据缓存的key值，获取当前的缓存。<br/> 注意:方法体中会根据缓存类型和key生成新的key，然后从缓存中取值。
     * 
     * @param cacheType
     *            缓存类型
     * @param key
     *            原始key值 例如：cloudtag
     * @return 根据传入key值取得的缓存
     */
    public static Object getCacheByKey(String cacheType, String key) {
        String newKey = CacheUtil.getNewCacheKey(cacheType, key);
        return getLocalMemoryCache(cacheType).get(newKey);
    }

    /**
     * 根据key值，添加当前缓存key值和value值，若当前key值中已存在此缓存，则会被新的值覆盖。<br/> 注意:方法体中会根据缓存类型和key生成新的key，然后将缓存放到新的key中。
     * 
     * @param cacheType
     *            缓存类型
     * @param key
     *            原始key值 例如：cloudtag
     * @param value
     *            缓存值
     */
    public static void setCacheByKey(String cacheType, String key, Object value) {
        String newKey = CacheUtil.getNewCacheKey(cacheType, key);
        // Overwrites any existing value under the rewritten key.
        getLocalMemoryCache(cacheType).put(newKey, value);
    }

    public static void setCacheByKey(String cacheType, String key, Object value, int timeOutInSeconds) {
        String newKey = CacheUtil.getNewCacheKey(cacheType, key);
        // The put itself carries no expiry; the timeout goes to CacheUtil with the cache lookup.
        getLocalMemoryCache(cacheType, timeOutInSeconds).put(newKey, value);
    }

    /**
     * 根据key值，删除当前缓存key值和value值。<br/> 注意:方法体中会根据缓存类型和key生成新的key，然后删除该key的缓存。
     * 
     * @param cacheType
     *            缓存类型
     * @param key
     *            原始key值 例如：cloudtag
     */
    public static void removeCacheByKey(String cacheType, String key) {
        String newKey = CacheUtil.getNewCacheKey(cacheType, key);
        // remove takes an array of keys, so a one-element array deletes a single entry.
        getLocalMemoryCache(cacheType).remove(new String[] {newKey});
    }

    public static void clear(String cacheType) {
        // Empties the whole cache for this type and the current account, not just a single key.
        getLocalMemoryCache(cacheType).clear();
    }

    /**
     * 判断以类名为缓存类型的缓存中是否存在该key的值。
     * 
     * @param <T>
     * @return 存在则返回true
     */

    public static <T> boolean checkIsInCache(Class<T> dataType, String key) {

        String newKey = CacheUtil.getNewCacheKey(dataType.getName(), key);
        Object object = getLocalMemoryCache(dataType.getName()).get(newKey);
        // Only a non-null value counts as present.
        if (object == null) {
            return false;
        } else {
            return true;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getCacheByKey(Class<T> dataType, String key) {
        String newKey = CacheUtil.getNewCacheKey(dataType.getName(), key);
        // Unchecked cast: a value of another type under this key fails only where the caller uses
        // it.
        return (T) getLocalMemoryCache(dataType.getName()).get(newKey);
    }

    public static <T> void removeCacheByKey(Class<T> dataType, String key) {
        removeCacheByKey(dataType.getName(), key);
    }

    public static <T> void setCacheByKey(String key, T object) {
        // The cache type is the value's runtime class, so a subclass instance is not found through
        // its superclass. The object must be non-null.
        setCacheByKey(object.getClass().getName(), key, object);
    }

    public static <T> void clear(Class<T> dataType) {
        clear(dataType.getName());
    }

    /**
     * 清空缓存URL对应的模型
     * 
     * @param url
     */
    @Deprecated
    public static void removeApiModelCache(String url) {
    	// Only delegates; the cache is handled by ApiUriModelCacheUtil.
    	ApiUriModelCacheUtil.removeApiModelCache(url);
    }
}
