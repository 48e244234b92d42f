// Stand-in for the host platform: the per-thread request context (account, tenant, user, app, trace).
package kd.bos.context;

import kd.bos.lang.Lang;
import kd.bos.session.AuthMethodEnum;
import kd.bos.tenant.TenantInfo;
import kd.bos.trace.util.TraceIdUtil;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String accountId;
    private String tenantId;
    private String tenantCode;
    private String traceId;
    private String userId = "0";
    private String userName;
    private String loginIP;
    private String api3rdAppId;
    private String client;
    private AuthMethodEnum authMethod;
    private Lang lang = Lang.defaultLang();

    public static RequestContext get() {
        return CURRENT.get();
    }

    static void set(RequestContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    public static RequestContext create(boolean newTraceId) {
        RequestContext context = new RequestContext();
        if (newTraceId) {
            context.traceId = TraceIdUtil.createTraceIdString();
        }
        return context;
    }

    public RequestContext copy() {
        RequestContext copy = new RequestContext();
        copy.accountId = accountId;
        copy.tenantId = tenantId;
        copy.tenantCode = tenantCode;
        copy.traceId = traceId;
        copy.userId = userId;
        copy.userName = userName;
        copy.loginIP = loginIP;
        copy.api3rdAppId = api3rdAppId;
        copy.client = client;
        copy.authMethod = authMethod;
        copy.lang = lang;
        return copy;
    }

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

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public TenantInfo getTenantInfo() {
        return new TenantInfo(tenantId, tenantCode == null ? tenantId : tenantCode);
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getApi3rdAppId() {
        return api3rdAppId;
    }

    public void setApi3rdAppId(String api3rdAppId) {
        this.api3rdAppId = api3rdAppId;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public AuthMethodEnum getAuthMethod() {
        return authMethod;
    }

    public void setAuthMethod(AuthMethodEnum authMethod) {
        this.authMethod = authMethod;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
