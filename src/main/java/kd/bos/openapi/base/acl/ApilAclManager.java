/*
 * Builds and caches the access-control models used to gate open API calls: per third-party app
 * (from third_app), per API service URL (from open_apiservice), and per business app (from
 * open_appauthorize_list). Each *FromCache method looks in LocalCacheUtil under a region name plus
 * key, loads from the data layer on a miss, and stores the result. The remove* methods evict the
 * same region/key pairs, so a region string must stay identical between getter and remover, or
 * stale models survive. The check* methods are predicates over loaded models; most of them read
 * maps in which the value 1 marks an allowed or disabled entry.
 */
package kd.bos.openapi.base.acl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.model.ApiAclInfoModel;
import kd.bos.openapi.base.model.AppAclModel;
import kd.bos.openapi.base.model.ThirdAppAclModel;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.CommonDateUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class ApilAclManager {

    private static final Log log = LogFactory.getLog(ApilAclManager.class);

    private static final String OPENAPI_3RDAPPS = "third_app";

    private static final String THIRD_ENTRY_API = "entryentity";

    private static final String THIRD_NO_LIMIT_API = "allowallapi";

    private static final String ENABLE = "enable";

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    private static final String ENABLE_TIME = "lastenabletime";

    private static final String STOP_TIME = "laststoptime";

    private static final String APISERVICEID = "id";

    private static final String TRUE = "true";

    /**
     * Status checks use String.contains on this text, so any substring matches: "2" and "1,2"
     * count as enabled, while "4" does not.
     */
    private static final String API_STATUS_INCLUD = "1,2,3";

    private static final String API_SERVICE = "apiservice";

    private static final String FIELD_URL = "urlformat";

    private static final String APPID = "appid.id";

    private static final String ALLOWGUEST = "allowguest";

    private static final String IS_AGENCY_USER = "isagencyuser";

    private static final String AGENCY_USER = "agencyuser";

    private static final String IS_PRESET = "is_preset";

    private static final String KEY_IS_ONLY_THIRDAPP_AUTH = "isonlythirdappauth";

    private static final String OPEN_APISERVICE = "open_apiservice";

    private static final String IS_FORBIDDEN = "isforbidden";

    private static final String BIZ_APP = "bizapp";

    private static final String APP_ID = "appid";

    private static final String APPID_URLFORMAT = "appid,urlformat";

    private static final String APPID_URLFORMAT_ENABLE_ALLOW_GUEST = "enable,appid,urlformat,allowguest,isonlythirdappauth,number";

    private static final String OPEN_APP_AUTHORIZE_LIST = "open_appauthorize_list";

    private static final String IS_FORBIDDEN_BIZAPP = "isforbidden,bizapp";

    private static final String OPEN_API_AUTHORIZE = "open_apiauthorize";

    private static final String API_NUMBER = "api_number";

    private static final String API_USERS = "api_users";

    private static final String BASE_DATA_ID = "fbasedataid_id";

    private static final String THIRDAPP_COUNTRY = "country";

    /**
     * The marker stored as the value in the presence maps; the check methods compare looked-up
     * values against it.
     */
    private static final int ONE = 1;

    /**
     * Stamped only on models built by getThirdAppAclInfoModelFromDb; the REST variant leaves the
     * version unset.
     */
    private static final int OPEN_API_VERSION_2 = 2;

    /**
     * @description 根据thirdId从db中获取ThirdAppAclModel
     **/
    private static ThirdAppAclModel getThirdAppAclInfoModelFromDb(String thirdId) {
        // The literal text "null", in any case, is rejected like a real null. A non-numeric id
        // instead fails in Long.parseLong with NumberFormatException, which is not caught here.
        if (thirdId == null || "null".equalsIgnoreCase(thirdId)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "The thirdId cannot be null.");
        }

        DynamicObject thirdApp = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(thirdId), OPENAPI_3RDAPPS);

        if (thirdApp == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "Can't find object by thirdId:%s.", new Object[]{thirdId});
        }

        ThirdAppAclModel model = new ThirdAppAclModel();
        model.setVersion(OPEN_API_VERSION_2); // 用于标识为openAPI2的数据
        model.setAllowAllApi(thirdApp.getBoolean(THIRD_NO_LIMIT_API));
        // Access is derived from the enable status by the substring rule of API_STATUS_INCLUD.
        model.setAppAccess(API_STATUS_INCLUD.contains(thirdApp.getString(ENABLE)));
        model.setThirdAppCode(thirdApp.getString(NUMBER));
        model.setLastEnableTime(thirdApp.getDate(ENABLE_TIME));
        model.setLastStopTime(thirdApp.getDate(STOP_TIME));

        model.setAgencyUser(thirdApp.getBoolean(IS_AGENCY_USER));
        model.setPreset(thirdApp.getBoolean(IS_PRESET));

        // Agency users live in a multi-valued field, so a separate query returns one row per
        // linked user id.
        if (model.isAgencyUser()) {
            QFilter[] filters = new QFilter[]{new QFilter("id", "=", Long.parseLong(thirdId))};
            DynamicObjectCollection agencyUsers = QueryServiceHelper.query(OPENAPI_3RDAPPS, "agencyuser.fbasedataid", filters);
            updateAgencyUser(model, agencyUsers);
        }

        // The authorised API id set is built only for an accessible app that is not allow-all;
        // otherwise apiAuthIds keeps the model's default.
        if (!model.isAllowAllApi() && model.isAppAccess()) {
            DynamicObjectCollection authEntryEntity = thirdApp.getDynamicObjectCollection(THIRD_ENTRY_API);
            model.setApiAuthIds(getApiAuthEntryApiIds(authEntryEntity));
        }

        // Country is optional; without it the model's country stays unset.
        DynamicObject country = thirdApp.getDynamicObject(THIRDAPP_COUNTRY);
        if (null != country){
            model.setCountry(country.getString("number"));
        }
        return model;
    }

    /**
     * Turns the query rows into a user id → 1 map. Rows or ids that are null are skipped, and
     * duplicate ids collapse into one key. Keys are Long, which is why checkAgencyUser looks up by
     * Long.
     */
    private static void updateAgencyUser(ThirdAppAclModel model, DynamicObjectCollection agencyUsers) {
        Map<Long, Integer> agentUserMap = new HashMap<>();

        for (DynamicObject row : agencyUsers) {
            if (row != null && row.get("agencyuser.fbasedataid") != null) {
                agentUserMap.put(row.getLong("agencyuser.fbasedataid"), ONE);
            }
        }

        model.setAgencyUserMap(agentUserMap);
    }

    /**
     * @description 获取有权访问的openApiid集合
     **/
    private static Set<Long> getApiAuthEntryApiIds(DynamicObjectCollection authEntryEntity) {
        // Entries whose apiservice value is not a DynamicObject (for example null) are skipped, so
        // the set may be smaller than the entry count.
        final Set<Long> apiIds = new HashSet<>(authEntryEntity.size());
        for (DynamicObject entry : authEntryEntity) {
            Object api = entry.get(API_SERVICE);
            if (api instanceof DynamicObject) {
                Long id = ((DynamicObject) api).getLong(APISERVICEID);
                apiIds.add(id);
            }
        }
        return apiIds;
    }

    /**
     * @description 根据thirdId从缓存中获取ThirdAppAclModel
     **/
    public static ThirdAppAclModel getThirdAppAclInfoModelFromCache(String thirdId) {
        // The cache region is "ThirdAppAclModel", keyed by thirdId, and removeIpinfondThirdAppAcl
        // evicts the same pair. If the load throws, nothing is cached and the exception reaches
        // the caller.
        ThirdAppAclModel model = (ThirdAppAclModel) LocalCacheUtil.getCacheByKey(ThirdAppAclModel.class.getSimpleName(), thirdId);
        if (null != model) {
            return model;
        }
        model = getThirdAppAclInfoModelFromDb(thirdId);

        LocalCacheUtil.setCacheByKey(ThirdAppAclModel.class.getSimpleName(), thirdId, model);
        return model;
    }

    /**
     * 根据thirdId查询restApi权限数据
     */
    public static ThirdAppAclModel getRestApiThirdAppAclInfoModelFromCache(String thirdId) {
        // A separate region, so the REST model and the openAPI2 model for the same thirdId never
        // overwrite each other. removeIpinfondThirdAppAcl clears both.
        ThirdAppAclModel model = (ThirdAppAclModel) LocalCacheUtil.getCacheByKey("restThirdAppAclModel", thirdId);
        if (null != model) {
            return model;
        }
        model = getRestApiThirdAppAclInfoModelFromDb(thirdId);

        LocalCacheUtil.setCacheByKey("restThirdAppAclModel", thirdId, model);
        return model;
    }

    /**
     * @description 根据thirdId从db中获取REST API的访问URL
     */
    private static ThirdAppAclModel getRestApiThirdAppAclInfoModelFromDb(String thirdId) {
        if (thirdId == null || "null".equalsIgnoreCase(thirdId)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "The thirdId cannot be null.");
        }

        // 查询第三方应用基础信息
        DynamicObject thirdApp = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(thirdId), OPENAPI_3RDAPPS);

        if (thirdApp == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "Can't find object by thirdId:%s.", new Object[]{thirdId});
        }

        ThirdAppAclModel model = new ThirdAppAclModel();
        model.setAllowAllApi(thirdApp.getBoolean(THIRD_NO_LIMIT_API));
        model.setAppAccess(API_STATUS_INCLUD.contains(thirdApp.getString(ENABLE)));
        model.setThirdAppCode(thirdApp.getString(NUMBER));
        model.setLastEnableTime(thirdApp.getDate(ENABLE_TIME));
        model.setLastStopTime(thirdApp.getDate(STOP_TIME));

        model.setAgencyUser(thirdApp.getBoolean(IS_AGENCY_USER));
        model.setPreset(thirdApp.getBoolean(IS_PRESET));

        if (model.isAgencyUser()) {
            QFilter[] filters = new QFilter[]{new QFilter("id", "=", Long.parseLong(thirdId))};
            DynamicObjectCollection agencyUsers = QueryServiceHelper.query(OPENAPI_3RDAPPS, "agencyuser.fbasedataid", filters);
            updateAgencyUser(model, agencyUsers);
        }

        if (!model.isAllowAllApi() && model.isAppAccess()) {
            DynamicObjectCollection authEntry = thirdApp.getDynamicObjectCollection("open_rest_auth_entry");
            model.setRestful_api_auth_ids(getRestApiActByUrl(authEntry));
        }

        DynamicObject country = thirdApp.getDynamicObject(THIRDAPP_COUNTRY);
        if (null != country){
            model.setCountry(country.getString("number"));
        }
        return model;
    }

    /**
     * @description 获取有权访问的接口id集合
     */
    private static Set<Long> getRestApiActByUrl(DynamicObjectCollection authEntry) {
        // Collects the ids of the referenced open_rest_api objects, skipping null rows and null
        // references. A non-null reference is cast straight to DynamicObject.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject entry : authEntry) {
            if (entry != null && entry.get("open_rest_api") != null) {
                Long id = ((DynamicObject) entry.get("open_rest_api")).getLong("id");
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * @description 根据accessUrl从缓存获取apiServiceModel
     **/
    public static ApiAclInfoModel getApiAclModelFromCache(String accessUrl) {
        // Cached in region "ApiAclInfoModel", keyed by the exact access URL; removeApiAclModel and
        // removeApiAclInfoModel evict it.
        ApiAclInfoModel apiService = (ApiAclInfoModel) LocalCacheUtil.getCacheByKey(ApiAclInfoModel.class.getSimpleName(), accessUrl);
        if (apiService != null) {
            return apiService;
        }
        apiService = getApiServiceFromDb(accessUrl);
        LocalCacheUtil.setCacheByKey(ApiAclInfoModel.class.getSimpleName(), accessUrl, apiService);
        return apiService;
    }

    /**
     * @description 前台apiService信息
     **/
    private static ApiAclInfoModel getApiServiceFromDb(String accessUrl) {
        // A null or empty URL is reported as not found, while a URL with no matching service or no
        // appid is reported as forbidden further down.
        if (StringUtils.isEmpty(accessUrl)) {
            throw new OpenApiException(ApiErrorCode.HTTP_NOT_FOUND, "The accessUrl cannot be null.");
        }

        DynamicObject apiObj = getApiObjForUrl(accessUrl);
        if (apiObj != null && apiObj.getString(APPID) != null) {
            String appId = apiObj.getString(APPID);
            String allowGuest = apiObj.getString(ALLOWGUEST);
            String onlyThirdAppAuth = apiObj.getString(KEY_IS_ONLY_THIRDAPP_AUTH);
            ApiAclInfoModel apiAclInfoModel = new ApiAclInfoModel();
            apiAclInfoModel.setAppId(appId);
            // Flags count only when their text equals "true" ignoring case: "TRUE" gives true,
            // while "1" or an empty value gives false.
            apiAclInfoModel.setOnlyThirdAppAuth(StringUtils.isNotEmpty(onlyThirdAppAuth) && TRUE.equalsIgnoreCase(onlyThirdAppAuth));

            // Third-app-only auth forces anonymous access off whatever allowguest says;
            // checkApiAnonymousAccess tests both flags as well.
            if (apiAclInfoModel.isOnlyThirdAppAuth()) {
                apiAclInfoModel.setAnonymousAccess(false);
            } else {
                apiAclInfoModel.setAnonymousAccess(StringUtils.isNotEmpty(allowGuest) && TRUE.equalsIgnoreCase(allowGuest));
            }
            apiAclInfoModel.setApiServiceId(apiObj.getString("id"));
            apiAclInfoModel.setApiEnable(API_STATUS_INCLUD.contains(apiObj.getString(ENABLE)));

            String serviceNumber = apiObj.getString(NUMBER);
            // The user restriction map is looked up through the service number. Its keys are
            // string user ids, matching checkApiAuthUser.
            apiAclInfoModel.setApiUserAccessMap(getApiUsersByApiNumber(serviceNumber));
            String url = apiObj.getString(FIELD_URL);
            apiAclInfoModel.setUrl(url);
            return apiAclInfoModel;
        }
        throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, "The appId cannot be null.");
    }

    /**
     * 从数据库获取appAcl汇总模型
     * @param appId AppId
     * @return
     */
    private static AppAclModel getAppAclInfoModelFromDb(String appId) {
        // Builds the app-level model. Without an authorization record the app counts as enabled
        // with an empty disable map. With one, enable is the inverse of isforbidden, and a
        // forbidden app marks every one of its service URLs with 1.
        if (StringUtils.isEmpty(appId)) {
            throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, "The appId cannot be null.");
        }

        DynamicObjectCollection apiObjs = getApiObjByAppid(appId);

        AppAclModel model = new AppAclModel();
        model.setAppId(appId);

        DynamicObject appAuthorize = findAppInfoByAppId(appId);
        // ISV未购买此应用，则可以用
        Map<String, Integer> apiDisabledMap = new HashMap<>();

        if (appAuthorize == null) {
            model.setApiDisableMap(apiDisabledMap);
            model.setEnable(true);
            return model;
        }

        model.setEnable(!appAuthorize.getBoolean(IS_FORBIDDEN));

        // When an authorization record exists, its bizapp reference is read without a null check,
        // so that record must carry one.
        DynamicObject bizApp = appAuthorize.getDynamicObject("bizapp");
        model.setAppName(bizApp.getString("name"));

        // Only a disabled app fills the map. For example, a forbidden app with services "/a" and
        // "/b" gives {"/a":1, "/b":1}.
        if (!model.isEnable() && apiObjs != null && !CollectionUtil.isEmpty(apiObjs)) {
            for (DynamicObject api : apiObjs) {
                apiDisabledMap.put(api.getString(FIELD_URL), ONE);
            }
        }
        model.setApiDisableMap(apiDisabledMap);

        return model;
    }

    /**
     * @description 清除缓存(从第三方控制台)
     **/
    public static void removeIpinfondThirdAppAcl(String thirdAppId) {
        // Clears every per-third-app region for this id, including the REST region, so the next
        // lookup reloads from the data layer.
        LocalCacheUtil.removeCacheByKey("IpinfoModel", thirdAppId);
        LocalCacheUtil.removeCacheByKey(ThirdAppAclModel.class.getSimpleName(), thirdAppId);
        // 针对REST 类型的控制台访问限制属于ThirdAppAclModel，需要额外删除REST权限缓存
       LocalCacheUtil.removeCacheByKey("restThirdAppAclModel", thirdAppId);
    }

    /**
     * @description 清除缓存(从服务控制台)
     **/
    public static void removeApiAclModel(String url) {
        LocalCacheUtil.removeCacheByKey(ApiAclInfoModel.class.getSimpleName(), url);
        LocalCacheUtil.removeCacheByKey("restApiAclInfoModel", url);
    }

    /**
     * Evicts the cached URL model of each selected service, then re-reads each service by URL to
     * find its appid and evicts the AppAclModel of every distinct app found. Row primary keys are
     * cast to Long.
     */
    public static void removeApiAclInfoModel(ListSelectedRowCollection selectedRows) {
        List<Long> ids = new ArrayList<>();
        selectedRows.forEach(row -> {
            Long id = (Long) row.getPrimaryKeyValue();
            ids.add(id);
        });
        QFilter[] filters = {new QFilter("id", "in", ids)};
        Map<Object, DynamicObject> apiServices = BusinessDataServiceHelper.loadFromCache(OPEN_APISERVICE, APPID_URLFORMAT, filters);
        // A set, so an app shared by several selected services is evicted once.
        Set<String> appSet = new HashSet<>();
        apiServices.values().forEach(api -> {
            String accessUrl = api.getString(FIELD_URL);
            LocalCacheUtil.removeCacheByKey(ApiAclInfoModel.class.getSimpleName(), accessUrl);
            DynamicObject apiObj = getApiObjForUrl(accessUrl);
            appSet.add(apiObj.getString(APPID));
        });

        if (!CollectionUtil.isEmpty(appSet)) {
            appSet.forEach(appId -> {
                LocalCacheUtil.removeCacheByKey(AppAclModel.class.getSimpleName(), appId);
            });
        }
    }

    public static void removeAppAclModel(String appId) {
        LocalCacheUtil.removeCacheByKey(AppAclModel.class.getSimpleName(), appId);
    }

    public static AppAclModel getAppAclInfoModelFromCache(String appId) {
        AppAclModel model = (AppAclModel) LocalCacheUtil.getCacheByKey(AppAclModel.class.getSimpleName(), appId);
        if (null != model) {
            return model;
        }
        model = getAppAclInfoModelFromDb(appId);

        LocalCacheUtil.setCacheByKey(AppAclModel.class.getSimpleName(), appId, model);
        return model;
    }

    /**
     * Denies only when the app is disabled and the URL maps to 1. For example, with enable=false
     * and map {"/a":1}, "/a" gives false and "/b" gives true; an enabled app always passes.
     */
    public static boolean checkAppAclModel(String accessUrl, AppAclModel appAclModel) {
        // isv侧禁用 且 url名单中存在 api url 则不允许访问
        if (appAclModel.isEnable() || appAclModel.getApiDisableMap().get(accessUrl) == null || appAclModel.getApiDisableMap().get(accessUrl) != ONE) {
            return true;
        }
        return false;
    }

    /**
     * Anonymous access needs the caller's flag and the service's flag both true and third-app-only
     * auth off; a null model gives false.
     */
    public static boolean checkApiAnonymousAccess(ApiAclInfoModel apiAclInfoModel, boolean anonymousAccess) {
        // 匿名用户允许通过该api访问(apiService中设置)
        return anonymousAccess && apiAclInfoModel != null && apiAclInfoModel.isAnonymousAccess() && !apiAclInfoModel.isOnlyThirdAppAuth();
    }

    public static boolean checkApiEnable(ApiAclInfoModel apiAclInfoModel) {
        // 核心侧接口已启用
        return apiAclInfoModel != null && apiAclInfoModel.isApiEnable();
    }

    /**
     * Delegates to CommonDateUtil.compareDateTime with the last enable time and the last stop
     * time, in that order.
     */
    public static boolean checkAppEnableDateRange(ThirdAppAclModel thirdAppAclModel) {
        return CommonDateUtil.compareDateTime(thirdAppAclModel.getLastEnableTime(), thirdAppAclModel.getLastStopTime());
    }

    /**
     * An empty or absent user map means the API has no user restriction, so everyone passes.
     * Otherwise the user must map to 1: with {"100":1}, user 100 passes and user 200 fails. A
     * non-empty map requires a non-null userId.
     */
    public static boolean checkApiAuthUser(ApiAclInfoModel apiAclInfoModel, Long userId) {
        Map<String, Integer> authMap = apiAclInfoModel.getApiUserAccessMap();
        if (CollectionUtil.isEmpty(authMap)) {
            return true;
        }
        return authMap.get(userId.toString()) != null && authMap.get(userId.toString()) == ONE;
    }

    /**
     * An unknown user gives false instead of throwing, because a null lookup result is handled.
     */
    public static boolean checkAgencyUser(ThirdAppAclModel appAclModel, Long userId) {
        Integer result = appAclModel.getAgencyUserMap().get(userId);
        return result == null ? false : result == ONE;
    }

    /**
     * Passes only if the URL is present in the model's allow map and that entry's service is
     * enabled.
     */
    public static boolean checkApiAct(String accessUrl, ThirdAppAclModel appAclModel) {
        ApiAclInfoModel apiAclInfo = appAclModel.getAllowApiMap().get(accessUrl);
        return apiAclInfo != null && apiAclInfo.isApiEnable();
    }

    /**
     * Loads only the listed fields of the service with exactly this URL.
     */
    public static DynamicObject getApiObjForUrl(String url) {
        QFilter[] filters = {new QFilter(FIELD_URL, "=", url)};
        return BusinessDataServiceHelper.loadSingleFromCache(OPEN_APISERVICE, APPID_URLFORMAT_ENABLE_ALLOW_GUEST, filters);
    }

    private static DynamicObjectCollection getApiObjByAppid(String appId) {
        QFilter[] filters = {new QFilter(APP_ID, "=", appId)};
        return QueryServiceHelper.query(OPEN_APISERVICE, APPID_URLFORMAT, filters);
    }

    private static DynamicObject findAppInfoByAppId(String appId) {
        QFilter[] filters = {new QFilter(BIZ_APP, "=", appId)};
        // Matches the authorization record whose bizapp equals the given app id; null means the
        // app has no such record.
        return BusinessDataServiceHelper.loadSingleFromCache(OPEN_APP_AUTHORIZE_LIST, IS_FORBIDDEN_BIZAPP, filters);
    }

    /**
     * Keys are String.valueOf of each user's fbasedataid_id, matching the userId.toString() lookup
     * in checkApiAuthUser. With no authorization record or no users the map is empty, which that
     * check treats as unrestricted.
     */
    public static Map<String, Integer> getApiUsersByApiNumber(String apiNumber) {
        QFilter[] filters = {new QFilter(API_NUMBER, "=", apiNumber)};
        DynamicObject apiAuthorize = BusinessDataServiceHelper.loadSingleFromCache(OPEN_API_AUTHORIZE, API_USERS, filters);
        Map<String, Integer> uidMap = new HashMap<>();
        if (apiAuthorize != null) {
            DynamicObjectCollection users = apiAuthorize.getDynamicObjectCollection(API_USERS);
            if (!users.isEmpty()) {
                for (DynamicObject user : users) {
                    uidMap.put(String.valueOf(user.get(BASE_DATA_ID)), ONE);
                }
            }
        }
        return uidMap;
    }

    public static Long getThirdIdByNum(String thirdAppNumber, String accountId) {
        return ThirdAppSecurityUtil.getThirdIdByNum(thirdAppNumber, accountId);
    }

}
