/*
 * Access settings of one business app that owns APIs: whether it is enabled for API calls, its
 * name, and the URLs of its APIs that are disabled because the app is (URL -> 1).
 */
package kd.bos.openapi.base.model;

import java.io.Serializable;
import java.util.Map;

public class AppAclModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String appName;
    private boolean enable;
    private Map<String, Integer> apiDisableMap;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Map<String, Integer> getApiDisableMap() {
        return apiDisableMap;
    }

    public void setApiDisableMap(Map<String, Integer> apiDisableMap) {
        this.apiDisableMap = apiDisableMap;
    }
}
