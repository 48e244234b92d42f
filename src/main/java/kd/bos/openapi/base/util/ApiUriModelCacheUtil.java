/*
 * Caches, per account, the URL templates of all v2 APIs (urlformat of openapi_apilist, in id
 * order) as ApiUriModel, for resolving a concrete URL to its path-variable template.
 * removeApiModelCache drops what is cached for a changed API: its model, its filters and the
 * template map.
 */
package kd.bos.openapi.base.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.base.model.ApiFilterModel;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.common.constant.Version;
import kd.bos.openapi.common.model.ApiUriModel;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ApiUriModelCacheUtil {

    private static final String CACHE_TYPE = ApiUriModel.class.getName();
    private static final String ALL = "all";

    private ApiUriModelCacheUtil() {
    }

    @SuppressWarnings("unchecked")
    public static Map<String, ApiUriModel> getAllApiUriModelCache() {
        Map<String, ApiUriModel> models = (Map<String, ApiUriModel>) LocalCacheUtil.getCacheByKey(CACHE_TYPE, ALL);
        if (models != null) {
            return models;
        }
        models = new LinkedHashMap<>();
        for (DynamicObject api : QueryServiceHelper.query("openapi_apilist", "id,urlformat",
                QFilterUtil.builder().put(Version.VERSION, "=", Version.TWO.getVer()).build(), "id")) {
            String url = api.getString("urlformat");
            if (StringUtil.isNotEmpty(url)) {
                models.put(url, new ApiUriModel(url));
            }
        }
        LocalCacheUtil.setCacheByKey(CACHE_TYPE, ALL, models);
        return models;
    }

    public static void removeApiModelCache(String url) {
        LocalCacheUtil.removeCacheByKey(ApiModel.class.getName(), url);
        LocalCacheUtil.removeCacheByKey(ApiFilterModel.class.getName(), url);
        LocalCacheUtil.removeCacheByKey(CACHE_TYPE, ALL);
    }
}
