/*
 * Scheduled tasks run as the scheduler runs them: slow-API statistics and the clean-up.
 */
package kd.bos.openapi.base.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.openapi.base.TestHost;

/**
 * Each test seeds the tables directly, calls a task's execute as the scheduler would, then reads
 * the tables back.
 */
class OpenApiTasksTest {
    private static final long DAY = 24 * 3600_000L;
    private static final String ACCOUNT = "h6task0000000001";

    private RequestContext ctx;

    @BeforeEach
    void setUp() {
        TestHost.clearTables();
        ctx = TestHost.login(ACCOUNT, 1L);
    }

    @Test
    void caclCostSavesSlowApisAndRaisesOneAlarm() {
        // The threshold is a system property. It is cleared in finally, so a failing run cannot
        // leave it set for other tests.
        System.setProperty("costdata_threshold", "1800");
        // This account row supplies the name Main that the alarm message must carry.
        insert("insert into t_dc_account (faccountid, faccountname, ftenantid) values (?, 'Main', 't1')", ACCOUNT);
        insert("insert into t_open_apiservice (fid, fname, furlformat) values (77, 'X api', '/v2/x')");
        // Noon yesterday (start of today minus half a day), so the logs fall within yesterday
        // whatever time the test runs.
        Date yesterday = new Date(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - DAY / 2);
        // The log rows carry api id 0, so the expected id 77 and the name X api must come from the
        // apiservice row whose url is /v2/x.
        insert("insert into t_openapi_log_data (fid, fapiid, furl, ftimecost, fopdate) values (1, 0, '/v2/x', 2500, ?),"
            + " (2, 0, '/v2/x', 1500, ?), (3, 0, '/v2/x', 900, ?), (4, 0, '/v2/fast', 1200, ?)", yesterday, yesterday,
            yesterday, yesterday);
        // A 40-day-old costdata row. Only the new row is expected afterwards, so this one must be
        // removed by the run.
        insert("insert into t_openapi_costdata (fid, furl, fcreatetime) values (1, '/old', ?)", new Date(System.currentTimeMillis() - 40 * DAY));
        try {
            new OpenApiCaclCostTask().execute(ctx, new HashMap<>());
        } finally {
            System.clearProperty("costdata_threshold");
        }

        // The numbers fit the 2500 and 1500 ms calls alone: (2500 + 1500) / 2 = 2000, count 2, max
        // 2500. The 900 ms call is left out, and /v2/fast, whose one call of 1200 ms is below the
        // 1800 threshold, gets no row.
        assertEquals(List.of(List.of(77L, "X api", "/v2/x", 2000L, 2L, 2500L)),
            TestHost.rows("select fapiid, fapiname, furl, favgcost, fcount, fmaxcost from t_openapi_costdata"));
        List<List<Object>> alarms = TestHost.rows("select falarmtype, fmsg from t_openapi_alarmlog");
        String msg = (String) alarms.get(0).get(1);
        // Exactly one alarm is expected, naming the account and the slow url but not the fast one.
        assertTrue(alarms.size() == 1 && msg.contains("Main") && msg.contains("/v2/x") && !msg.contains("/v2/fast"), msg);
    }

    @Test
    void cleanupRemovesRowsPastTheirAge() {
        long now = System.currentTimeMillis();
        // Each table gets an old row 1 and a recent row 2, and only row 2 may survive.
        insert("insert into t_openapi_log_detail (fid, fopdate) values (1, ?), (2, ?)", new Date(now - 10 * DAY), new Date(now));
        insert("insert into t_openapi_log_data (fid, fopdate) values (1, ?), (2, ?)", new Date(now - 40 * DAY), new Date(now));
        // In the queue, status counts as well as age: F1 at 4 days goes, C1 at 4 days stays and C1
        // at 8 days goes.
        insert("insert into t_openapi_queue (fid, fstatus, fscheduletime) values (1, 'F1', ?), (2, 'C1', ?), (3, 'C1', ?)",
            new Date(now - 4 * DAY), new Date(now - 4 * DAY), new Date(now - 8 * DAY));
        insert("insert into t_openapi_asyncdata (fid, fcreatetime) values (1, ?), (2, ?)", new Date(now - 4 * DAY), new Date(now - DAY));
        // Idempotency rows go by expiry time instead of age: one expired a second ago, the other
        // expires a day ahead.
        insert("insert into t_openapi_idempotency (fkey, fexpiretime) values ('1', ?), ('2', ?)", new Date(now - 1000), new Date(now + DAY));
        insert("insert into t_open_dts_imp_header (fid, fcreatetime) values (1, ?), (2, ?)", new Date(now - 4 * DAY), new Date(now));

        new OpenApiFullLogCleanTask().execute(ctx, new HashMap<>());

        for (String table : new String[] {"t_openapi_log_detail", "t_openapi_log_data", "t_openapi_queue",
            "t_openapi_asyncdata", "t_open_dts_imp_header"}) {
            assertEquals(List.of(List.of(2L)), TestHost.rows("select fid from " + table), table);
        }
        assertEquals(List.of(List.of("2")), TestHost.rows("select fkey from t_openapi_idempotency"));
    }

    /**
     * Runs one statement on the basedata route, binding params in order.
     */
    private static void insert(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

}
