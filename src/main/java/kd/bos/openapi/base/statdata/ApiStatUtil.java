/*
 * The switches and accounts the call statistics depend on: the configuration-center switch
 * "OpenApi.ApiStat.Enabled" of the current tenant (McConfigUtil; on unless set otherwise), the
 * per-account system parameter api_stat (on unless set otherwise), every account of the current
 * environment, and the request context a write for one account runs under.
 */
package kd.bos.openapi.base.statdata;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.McConfigUtil;

public final class ApiStatUtil {

    private static final String MC_API_STAT_ENABLE = "OpenApi.ApiStat.Enabled";

    private ApiStatUtil() {
    }

    public static boolean getMCApiStatEnable() {
        return Boolean.parseBoolean(McConfigUtil.getPropertyByCurrTenant(MC_API_STAT_ENABLE, "true"));
    }

    public static boolean getApiStatEnableParameter() {
        return Boolean.parseBoolean(OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_stat", "true"));
    }

    public static List<Account> getAllAccountsOfCurrentEnv() {
        return AccountUtils.getAllAccountsOfCurrentEnv();
    }

    /**
     * Sets a new request context for the account and tenant on the current thread.
     */
    public static void createRequstContext(String accountId, String tenantId) {
        RequestContext context = RequestContext.create(true);
        context.setAccountId(accountId);
        context.setTenantId(tenantId);
        context.setTenantCode(tenantId);
        RequestContextCreator.restoreForMQ(context);
    }
}
