/*
 * Holds a third-party app's API access settings: access flags, enable and stop times, agency-user
 * data, granted permission ids and a map of allowed APIs. The allowed-API map is filled by add or
 * setAllowApiMap, or lazily on the first getAllowApiMap call. The lazy load reads the app's entry
 * rows by its code and looks up each API's ACL model by URL. add keys entries by service id, while
 * the lazy load keys them by URL format.
 */
package kd.bos.openapi.base.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 第三方应用的接口访问权限信息
 */
public class ThirdAppAclModel implements Serializable {

    private int version;
    private boolean appAccess;
    private boolean allowAllApi;

    private String accessUrl;

    private String userId;

    private Date lastEnableTime;

    private Date lastStopTime;

    private String thirdAppCode;

    private ApiAclInfoModel currentApi;

    private Map<String, ApiAclInfoModel> allowApiMap;

    private boolean isAgencyUser;

    private Map<Long, Integer> agencyUserMap;

    private String country;

    private boolean isPreset;
    /**
     * Unlike apiAuthIds, this set has no initial value and stays null until set.
     */
    private Set<Long> restful_api_auth_ids;

    // 申请的权限id
    private Set<Long> apiAuthIds = new HashSet(8);
    /**
     * Null-tolerant membership test: the set starts empty with capacity 8, but setApiAuthIds may
     * replace it with null, which makes every check return false.
     */
    public boolean apiAuthIdsContains(Long id){
        return apiAuthIds != null && apiAuthIds.contains(id);
    }

    /**
     * The caller's set is stored as is, so later changes to it show up in apiAuthIdsContains.
     */
    public void setApiAuthIds(Set<Long> apiAuthIds) {
        this.apiAuthIds = apiAuthIds;
    }

    /**
     * Null input is ignored. The map is created on the first add, and a later entry with the same
     * service id replaces the earlier one. Once the map exists, getAllowApiMap no longer loads
     * from third_app.
     */
    public void add(ApiAclInfoModel apiAclInfo) {

        if (apiAclInfo == null) {
            return;
        }

        if (allowApiMap == null) {
            allowApiMap = new HashMap<>();
        }
        allowApiMap.put(apiAclInfo.getApiServiceId(), apiAclInfo);

    }

    public Set<Long> getRestful_api_auth_ids() {
        return restful_api_auth_ids;
    }

    public void setRestful_api_auth_ids(Set<Long> restful_api_auth_ids) {
        this.restful_api_auth_ids = restful_api_auth_ids;
    }

    public String getAccessUrl() {
        return accessUrl;
    }

    public void setAccessUrl(String accessUrl) {
        this.accessUrl = accessUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isAppAccess() {
        return appAccess;
    }

    public void setAppAccess(boolean appAccess) {
        this.appAccess = appAccess;
    }

    public boolean isAllowAllApi() {
        return allowAllApi;
    }

    public void setAllowAllApi(boolean allowAllApi) {
        this.allowAllApi = allowAllApi;
    }

    /**
     * Any non-null map, even an empty one, is returned as is; only a null map triggers loading.
     */
    public Map<String, ApiAclInfoModel> getAllowApiMap() {
        if (allowApiMap != null) {
            return allowApiMap;
        }
        // 为空时按第三方应用配置加载，查询走缓存
        initializeAllowApiMap();
        return allowApiMap;
    }

    /**
     * 初始化allowApiMap的逻辑
     */
    private void initializeAllowApiMap() {
        // The map is assigned before the query, so if the load throws, later calls get this empty
        // map and do not load again.
        allowApiMap = new HashMap<>();
        // Loads the third_app record whose number equals thirdAppCode, reading only the entry rows
        // and their apiservice references; thirdAppCode must be set before this runs.
        DynamicObject thirdApp =
            BusinessDataServiceHelper.loadSingleFromCache("third_app", "entryentity,entryentity.apiservice",
                new QFilter[] {new QFilter("number", "=", thirdAppCode)});

        DynamicObjectCollection entryentity = thirdApp.getDynamicObjectCollection("entryentity");

        for (DynamicObject api : entryentity) {
            Object apiService = api.get("apiservice");
            // Rows whose apiservice value is not a DynamicObject are skipped.
            if (apiService instanceof DynamicObject) {
                String url = ((DynamicObject)apiService).getString("urlformat");
                // 按url从缓存获取接口权限信息
                ApiAclInfoModel apiAclInfoModel = ApilAclManager.getApiAclModelFromCache(url);
                // Keyed by URL format, so two rows with the same URL leave a single entry holding
                // the later row's model.
                allowApiMap.put(url, apiAclInfoModel);
            }

        }
    }

    /**
     * Replaces the map; passing null makes the next getAllowApiMap call load it from third_app.
     */
    public void setAllowApiMap(Map<String, ApiAclInfoModel> allowApiMap) {
        this.allowApiMap = allowApiMap;
    }

    public ApiAclInfoModel getCurrentApi() {
        return currentApi;
    }

    public void setCurrentApi(ApiAclInfoModel currentApi) {
        this.currentApi = currentApi;
    }

    public String getThirdAppCode() {
        return thirdAppCode;
    }

    public void setThirdAppCode(String thirdAppCode) {
        this.thirdAppCode = thirdAppCode;
    }

    public Date getLastEnableTime() {
        return lastEnableTime;
    }

    public void setLastEnableTime(Date lastEnableTime) {
        this.lastEnableTime = lastEnableTime;
    }

    public Date getLastStopTime() {
        return lastStopTime;
    }

    public void setLastStopTime(Date lastStopTime) {
        this.lastStopTime = lastStopTime;
    }

    public boolean isAgencyUser() {
        return isAgencyUser;
    }

    public void setAgencyUser(boolean agencyUser) {
        isAgencyUser = agencyUser;
    }

    public Map<Long, Integer> getAgencyUserMap() {
        return agencyUserMap;
    }

    public void setAgencyUserMap(Map<Long, Integer> agencyUserMap) {
        this.agencyUserMap = agencyUserMap;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean isPreset() {
        return isPreset;
    }

    public void setPreset(boolean preset) {
        isPreset = preset;
    }
}
