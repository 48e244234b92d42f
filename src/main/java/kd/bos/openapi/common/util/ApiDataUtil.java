/*
 * Names under which OpenAPI data is kept outside its own tables, such as the resource id of an
 * account's flow-limit rule in the rule store.
 */
package kd.bos.openapi.common.util;

public class ApiDataUtil {

    private ApiDataUtil() {
    }

    public static String getTenantResLimitResId(String tenantId, String accountId) {
        return "OpenApiTenant-" + tenantId + "-" + accountId;
    }
}
