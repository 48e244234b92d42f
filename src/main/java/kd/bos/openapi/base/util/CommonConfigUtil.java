/*
 * Reads common settings (openapi_common_config: common_type, common_key, common_value) of an
 * account, keeping each value found in that account's local cache.
 */
package kd.bos.openapi.base.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.util.CacheUtil;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CommonConfigUtil {

    private static final String CACHE_TYPE = "OpenApiCommonConfig";

    private CommonConfigUtil() {
    }

    /**
     * The value of the setting, or null when the account has none; a missing setting is not
     * cached, so it is seen as soon as it is saved.
     */
    public static String getValueWithLocalCache(int type, String key, String accountId) {
        String cacheKey = type + "_" + key;
        Object value = CacheUtil.getCacheByKey(CACHE_TYPE, cacheKey, accountId);
        if (value != null) {
            return value.toString();
        }
        DynamicObject config = QueryServiceHelper.queryOne("openapi_common_config", "common_value",
                QFilterUtil.builder().put("common_type", "=", type).put("common_key", "=", key).build());
        String result = config == null ? null : config.getString("common_value");
        if (result != null) {
            CacheUtil.setCacheByKey(CACHE_TYPE, cacheKey, result, 0, accountId);
        }
        return result;
    }
}
