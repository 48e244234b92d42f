// Stand-in for the host platform: what a request presents to be authenticated (account, app, auth type, signature data).
package kd.bos.service.authorize.model;

import java.util.Map;

public class AuthInfo {
    private String accountId;
    private String tenantId;
    private String authType;
    private String thirdAppNumber;
    private String thirdId;
    private Map<String, String> signInfo;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getThirdAppNumber() {
        return thirdAppNumber;
    }

    public void setThirdAppNumber(String thirdAppNumber) {
        this.thirdAppNumber = thirdAppNumber;
    }

    public String getThirdId() {
        return thirdId;
    }

    public void setThirdId(String thirdId) {
        this.thirdId = thirdId;
    }

    public Map<String, String> getSignInfo() {
        return signInfo;
    }

    public void setSignInfo(Map<String, String> signInfo) {
        this.signInfo = signInfo;
    }
}
