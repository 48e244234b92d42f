/*
 * Test helper: sets the request context as the platform does for a call, empties the stand-in
 * database's tables so each test class starts from known rows, and reads rows back.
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

    /** Every row of a query, each as its column values in order. */
    public static List<List<Object>> rows(String sql) {
        return DB.query(DBRoute.basedata, sql, rs -> {
            List<List<Object>> list = new ArrayList<>();
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        });
    }
}
