/*
 * Test helper: sets the request context as the platform does for a call, and empties the stand-in
 * database's tables so each test class starts from known rows.
 */
package kd.bos.openapi.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class TestHost {
    private TestHost() {
    }

    /** Installs a request context for the account on this thread; caches are kept per account. */
    public static RequestContext login(String accountId, long userId) {
        RequestContext ctx = RequestContext.create(true);
        ctx.setAccountId(accountId);
        ctx.setTenantId("tenant_" + accountId);
        ctx.setTenantCode("tenant_" + accountId);
        ctx.setUserId(String.valueOf(userId));
        ctx.setUserName("user" + userId);
        ctx.setLoginIP("10.0.0.8");
        RequestContextCreator.restoreForMQ(ctx);
        return ctx;
    }

    /** Deletes every row of every table. */
    public static void clearTables() {
        List<String> tables = DB.query(DBRoute.basedata,
                "select table_name from INFORMATION_SCHEMA.TABLES where table_schema = 'PUBLIC'", rs -> {
                    List<String> names = new ArrayList<>();
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                    return names;
                });
        for (String table : tables) {
            DB.execute(DBRoute.basedata, "delete from " + table);
        }
    }
}
