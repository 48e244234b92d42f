/*
 * Flow-limit rules: the sync seeds app rules and account rules where the tenant's limit is above
 * 0; later limit changes rewrite account rules, 0 switching one off (request type 3).
 */
package kd.bos.openapi.base.limit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.eye.api.armor.config.manager.EyeFlowRuleManager;
import kd.bos.eye.api.armor.vo.FlowRuleVo;
import kd.bos.openapi.base.TestHost;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.util.ConfigurationUtil;

/**
 * Account and app rules are read back from the flow-rule data source under keys built from tenant,
 * account and app.
 */
class OpenApiLimitServiceImplTest {

    @AfterAll
    static void tearDown() {
        // Only the global limit key is cleared here.
        System.clearProperty("OpenApi.LimitQtyByTenant");
    }

    @Test
    void syncSeedsRulesAndFollowsLimitChanges() throws InterruptedException {
        TestHost.clearTables();
        TestHost.login("h6limA", 1L);
        // Two accounts, each in its own tenant; only h6tB gets a tenant-specific limit below.
        DB.execute(DBRoute.basedata, "insert into t_dc_account (faccountid, faccountname, ftenantid, ftenantname)"
            + " values ('h6limA', 'A', 'h6tA', 'TA'), ('h6limB', 'B', 'h6tB', 'TB')");
        // One third-party app whose limit count is 5.
        DB.execute(DBRoute.basedata, "insert into t_open_thirdapp (fid, fnumber, flimitcount) values (601, 'app5', 5)");
        System.setProperty("h6tB_OpenApi.LimitQtyByTenant", "50");

        // The sync is expected to write one app rule for each account, plus account rules only
        // where a tenant limit above 0 applies.
        OpenApiDataServiceFactory.getOpenApiLimitService().syncDataToMc();

        // App rules are keyed OpenApiApp-<account>-<app> and take their count from the app's
        // flimitcount, 5 for each account.
        assertEquals(5, rule("OpenApiApp-h6limA-app5").getCount());
        assertEquals(5, rule("OpenApiApp-h6limB-app5").getCount());
        // Tenant h6tA has no limit yet, so account h6limA gets no rule.
        assertTrue(rules("OpenApiTenant-h6tA-h6limA").isEmpty());
        FlowRuleVo accountB = rule("OpenApiTenant-h6tB-h6limB");
        assertEquals(50, accountB.getCount());
        // Request type 2 marks the rule as active.
        assertEquals(2, accountB.getRequestType());

        // Set through ConfigurationUtil so that the change is picked up after the sync; limit 0
        // switches the rule to type 3 but keeps its count 50.
        ConfigurationUtil.setProperty("h6tB_OpenApi.LimitQtyByTenant", "0");
        waitFor(() -> rule("OpenApiTenant-h6tB-h6limB").getRequestType() == 3);
        assertEquals(50, rule("OpenApiTenant-h6tB-h6limB").getCount());

        // The global limit 20 reaches h6limA, which has no tenant-specific limit, while h6tB's own
        // 0 keeps its rule off.
        ConfigurationUtil.setProperty("OpenApi.LimitQtyByTenant", "20");
        waitFor(() -> !rules("OpenApiTenant-h6tA-h6limA").isEmpty());
        assertEquals(20, rule("OpenApiTenant-h6tA-h6limA").getCount());
        assertEquals(3, rule("OpenApiTenant-h6tB-h6limB").getRequestType());
    }

    private static List<FlowRuleVo> rules(String resId) {
        return EyeFlowRuleManager.getArmorDataSource().getRule(resId, FlowRuleVo.class);
    }

    private static FlowRuleVo rule(String resId) {
        List<FlowRuleVo> found = rules(resId);
        // Fails with the key as message unless exactly one rule exists under it.
        assertEquals(1, found.size(), resId);
        return found.get(0);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, about 5 seconds in all, then asserts the condition
        // once more.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
