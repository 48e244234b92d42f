/*
 * Loads API definitions (openapi_apilist) into ApiModel and keeps them in the account's local
 * cache by URL, which ApiUriModelCacheUtil.removeApiModelCache clears. An old-style API is found by
 * field values of its v1 record instead of its URL; the URL found is cached for those values and
 * its data is then built as for any URL.
 */
package kd.bos.openapi.base.dataservice;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.constant.Version;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OpenApiDataUtil {

    private static final String OPENAPI_APILIST = "openapi_apilist";
    private static final String URLFORMAT = "urlformat";
    private static final String API_MODEL_CACHE = ApiModel.class.getName();
    private static final String OLD_API_URL_CACHE = "OpenApiOldUrl";

    private OpenApiDataUtil() {
    }

    /**
     * The cached model of the URL, or null when none is cached; never reads the database.
     */
    public static ApiModel getApiModelFromOnlyCache(String url) {
        return (ApiModel) LocalCacheUtil.getCacheByKey(API_MODEL_CACHE, url);
    }

    /**
     * The model of the API registered under exactly this URL, loaded and cached on a miss. An
     * unknown URL is refused by the ApiModel constructor.
     */
    public static ApiModel getApiModelFromCache(String url) {
        ApiModel model = getApiModelFromOnlyCache(url);
        if (model != null) {
            return model;
        }
        DynamicObject row = QueryServiceHelper.queryOne(OPENAPI_APILIST, "id",
                QFilterUtil.builder().put(URLFORMAT, "=", url).build());
        model = new ApiModel(row == null ? null : BusinessDataServiceHelper.loadSingleFromCache(row.get("id"), OPENAPI_APILIST));
        LocalCacheUtil.setCacheByKey(API_MODEL_CACHE, url, model);
        return model;
    }

    /**
     * The data of the v1 API whose fields have the given values (field key -> value), or null when
     * no v1 API has them.
     */
    public static OpenApiData getApiOldModelFromCache(Map<String, String> params) {
        String cacheKey = new TreeMap<>(params).toString();
        String url = (String) LocalCacheUtil.getCacheByKey(OLD_API_URL_CACHE, cacheKey);
        if (url == null) {
            QFilterUtil.Builder filters = QFilterUtil.builder().put(Version.VERSION, "=", Version.ONE.getVer());
            params.forEach((field, value) -> filters.put(field, "=", value));
            DynamicObject row = QueryServiceHelper.queryOne(OPENAPI_APILIST, URLFORMAT, filters.build());
            if (row == null) {
                return null;
            }
            url = row.getString(URLFORMAT);
            LocalCacheUtil.setCacheByKey(OLD_API_URL_CACHE, cacheKey, url);
        }
        return OpenApiDataServiceFactory.getOpenApiDataService().getOpenApiData(url);
    }
}
