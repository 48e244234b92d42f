/*
 * Reads OpenAPI's tenant-level settings. The calls per second allowed to a tenant are its
 * "OpenApi.LimitQtyByTenant" setting (McConfigUtil: the tenant's own value, else the global one),
 * 0 when neither is set.
 */
package kd.bos.openapi.common.util;

public class OpenSysParamUtil {

    private static final String KEY_LIMIT_QTY_BY_TENANT = "OpenApi.LimitQtyByTenant";

    private OpenSysParamUtil() {
    }

    public static int getTenantLimitPerSecond(String tenantId) {
        return Integer.parseInt(McConfigUtil.getPropertyByTenant(tenantId, KEY_LIMIT_QTY_BY_TENANT, "0").trim());
    }
}
