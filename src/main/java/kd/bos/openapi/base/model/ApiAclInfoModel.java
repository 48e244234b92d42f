/*
 * Access settings of one API service, read by its URL: owning app, service id, enabled state,
 * anonymous and third-party-only access, and the users allowed to call it (user id -> 1; empty
 * means no user restriction).
 */
package kd.bos.openapi.base.model;

import java.io.Serializable;
import java.util.Map;

public class ApiAclInfoModel implements Serializable {

    /**
     * Java serialization compares this value when reading an instance back, so changing it makes
     * instances serialized earlier fail to load.
     */
    private static final long serialVersionUID = 1L;

    private String url;
    private String appId;
    private String apiServiceId;
    /**
     * Like the other two flags, this is false until its setter runs, so a partly filled instance
     * reads as disabled, not anonymous and not third-party-only.
     */
    private boolean apiEnable;
    private boolean anonymousAccess;
    private boolean onlyThirdAppAuth;
    /**
     * Null until set, which differs from an empty map, so code reading it must handle both cases.
     */
    private Map<String, Integer> apiUserAccessMap;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getApiServiceId() {
        return apiServiceId;
    }

    public void setApiServiceId(String apiServiceId) {
        this.apiServiceId = apiServiceId;
    }

    public boolean isApiEnable() {
        return apiEnable;
    }

    public void setApiEnable(boolean apiEnable) {
        this.apiEnable = apiEnable;
    }

    public boolean isAnonymousAccess() {
        return anonymousAccess;
    }

    public void setAnonymousAccess(boolean anonymousAccess) {
        this.anonymousAccess = anonymousAccess;
    }

    public boolean isOnlyThirdAppAuth() {
        return onlyThirdAppAuth;
    }

    public void setOnlyThirdAppAuth(boolean onlyThirdAppAuth) {
        this.onlyThirdAppAuth = onlyThirdAppAuth;
    }

    /**
     * Returns the stored map itself, not a copy, so changes a caller makes to it show through this
     * model.
     */
    public Map<String, Integer> getApiUserAccessMap() {
        return apiUserAccessMap;
    }

    public void setApiUserAccessMap(Map<String, Integer> apiUserAccessMap) {
        this.apiUserAccessMap = apiUserAccessMap;
    }
}
