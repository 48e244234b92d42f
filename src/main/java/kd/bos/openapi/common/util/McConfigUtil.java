/*
 * Tenant-level settings of the open API, read through the host's per-tenant properties: a tenant's
 * own value is the property "<tenantId>_<key>"; without one the plain "<key>" applies, then the
 * given default. "Current" means the tenant of the request context. isSecurityLogOpen reads
 * "OpenApi.SecurityLog.Enabled" in the same way.
 */
package kd.bos.openapi.common.util;

import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;

public class McConfigUtil {

    private static final String KEY_SECURITY_LOG = "OpenApi.SecurityLog.Enabled";

    private McConfigUtil() {
    }

    public static String getPropertyByTenant(String tenantId, String key, String defaultValue) {
        String value = SystemPropertyUtils.getProptyByTenant(key, tenantId);
        return value != null ? value : defaultValue;
    }

    public static String getPropertyByCurrTenant(String key, String defaultValue) {
        RequestContext context = RequestContext.get();
        return getPropertyByTenant(context == null ? null : context.getTenantId(), key, defaultValue);
    }

    public static String getPropertyByCurrent(String key, String defaultValue) {
        return getPropertyByCurrTenant(key, defaultValue);
    }

    public static boolean isSecurityLogOpen(String tenantId) {
        return "true".equalsIgnoreCase(getPropertyByTenant(tenantId, KEY_SECURITY_LOG, "false"));
    }
}
