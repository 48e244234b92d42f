/*
 * Tests of the asynchronous API calls through the database queue, started as the platform starts
 * it, on an account with no calls yet: an accepted call is queued, run by the account's worker
 * through the API's script or custom class, and polled for; the housekeeping jobs free the items
 * of silent workers and time out stale ones.
 */
package kd.bos.openapi.base.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Parameter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.algo.Row;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.base.TestHost;
import kd.bos.openapi.base.queue.impl.db.OpenDbQueueMgr;
import kd.bos.openapi.common.constant.ApiConstant;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiAsyncStatusEnum;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.spi.OpenApiAsyncDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OpenQueueJobTest {
    private static final String ACCOUNT = "acct_queue";
    private static final String SUM_URL = "/v2/test/queue/sum";
    private static final String FAIL_URL = "/v2/test/queue/fail";
    private static final String CUSTOM_URL = "/v2/test/queue/total";
    /**
     * Old enough for the housekeeping jobs to treat a worker or an item as stale, as the last test
     * expects.
     */
    private static final long THIRTY_ONE_MINUTES = 31 * 60 * 1000L;
    private static final int READY = OpenApiAsyncStatusEnum.Ready.getStatus();
    /**
     * Generated once for the class, so the ordered tests follow one request from acceptance to
     * polling.
     */
    private static final long REQ_ID = ID.genLongId();
    private static long sumApiId;
    private static long customApiId;
    private static OpenApiAsyncDataService service;

    @BeforeAll
    static void startQueueService() {
        TestHost.clearTables();
        TestHost.login(ACCOUNT, 1L);
        // The account row is what the queue start finds, with its tenant named tenant_acct_queue.
        sql("insert into t_dc_account(faccountid,faccountname,ftenantid,ftenantname) values (?,?,?,?)", ACCOUNT,
            ACCOUNT, "tenant_" + ACCOUNT, "tenant");
        // With the body a=2, b=3 the script returns sum 5 and echoes the access token.
        sumApiId = saveApi(SUM_URL, ApiServiceType.SCRIPT, "prescript_tag", "({sum: a + b, token: access_token})");
        // This script always throws, so its result must be saved as failed with the message no
        // stock.
        saveApi(FAIL_URL, ApiServiceType.SCRIPT, "prescript_tag", "throw new Error('no stock')");
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_bizapp");
        app.set("number", "queue_app");
        SaveServiceHelper.save(new DynamicObject[] {app});
        // The custom API names PriceApi and its method total, so the worker calls that class
        // method with the body as arguments.
        customApiId = saveApi(CUSTOM_URL, ApiServiceType.CUSTOM, "appid", app, "classname", PriceApi.class.getName(),
            "methodname", "total");
        // Left from an earlier run on other accounts' workers: a worker silent for 31 minutes
        // holding an item due tomorrow, and an item another worker started 31 minutes ago.
        Date old = new Date(System.currentTimeMillis() - THIRTY_ONE_MINUTES);
        // Worker row fid 1, last active 31 minutes ago; the last test waits for it to be removed.
        sql("insert into t_openapi_queue_worker(fid,fhost,factiveat) values (?,?,?)", 1L, "silent#1", old);
        // Item 11, held by the silent worker, is due tomorrow, so it is expected to be freed
        // (status C1, start time cleared) rather than timed out.
        sql("insert into t_openapi_queue(fid,ftype,fstatus,fdeliveryhost,fstarttime,fscheduletime) values (?,?,?,?,?,?)",
            11L, "None", "R1", "silent#1", new Date(), new Date(System.currentTimeMillis() + 86400000L));
        // Item 12 was started 31 minutes ago by a worker that has no heartbeat row, and is
        // expected to end as T1.
        sql("insert into t_openapi_queue(fid,ftype,fstatus,fdeliveryhost,fstarttime,fscheduletime) values (?,?,?,?,?,?)",
            12L, "None", "R1", "alive#2", old, old);
        OpenApiDataServiceFactory.getOpenQueueMgrService().startService();
        service = OpenApiDataServiceFactory.getOpenApiAsyncDataService();
        // Lets the start, on its own thread, find the account with no asynchronous call (so make no
        // loader for it) before the first call is saved.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A custom API class: its method's parameters are filled from the request body by name. */
    public static class PriceApi {
        /**
         * qty below 1 throws, so a body with quantity 0 gives a failed result; quantity 4 at 2.5
         * gives 10.0.
         */
        public BigDecimal total(int qty, BigDecimal price) {
            if (qty < 1) {
                throw new IllegalArgumentException("no quantity");
            }
            return price.multiply(BigDecimal.valueOf(qty));
        }
    }

    @Test
    @Order(1)
    void acceptStoresMaskedRequestAndPublishesOneActionMessage() {
        // saveNewRequest returns the request id it was given.
        assertEquals(REQ_ID, service.saveNewRequest(ApiServiceType.SCRIPT, REQ_ID, sumApiId, request(SUM_URL)));

        Row row = one("select fstatus,finputpara,furl from t_openapi_asyncdata where fid=?", REQ_ID);
        assertEquals(OpenApiAsyncStatusEnum.Accepted.getStatus(), ((Number) row.get("fstatus")).intValue());
        // The access token is masked before the input is stored.
        assertFalse(row.get("finputpara").toString().contains("secret-token"));
        assertEquals(SUM_URL, row.get("furl"));
        List<Row> items = rows("select fqueue,ftype,fmessage from t_openapi_queue where fkey=?", REQ_ID);
        assertEquals(1, items.size());
        // The queue name is the API id as text, and the one ApiAction message carries the request
        // id.
        assertEquals(String.valueOf(sumApiId), items.get(0).get("fqueue"));
        assertEquals("ApiAction", items.get(0).get("ftype"));
        assertTrue(items.get(0).get("fmessage").toString().contains(String.valueOf(REQ_ID)));
    }

    @Test
    @Order(2)
    void workerRunsTheScriptToReady() {
        // Waits up to 30 seconds for the worker started in setup to bring the request to Ready.
        assertTrue(waitFor(() -> service.getResultStatus(REQ_ID) == READY, 30));

        ApiServiceData<Object> result = service.queryResult(REQ_ID);
        assertTrue(result.isStatus());
        Map<?, ?> data = (Map<?, ?>) result.getData();
        assertEquals(5, ((Number) data.get("sum")).intValue());
        // The token comes back as *** rather than the secret value sent.
        assertEquals("***", data.get("token"));
        Row item = one("select fstatus,fdeliveryhost from t_openapi_queue where fkey=?", REQ_ID);
        // F1 is the item's status once processed, and its delivery host is this worker's heartbeat
        // host.
        assertEquals("F1", item.get("fstatus"));
        assertEquals(workerHost(), item.get("fdeliveryhost"));
    }

    @Test
    @Order(3)
    void pollReadsRequestAndStatus() {
        OpenApiRequest stored = service.getRequestData(REQ_ID);
        assertEquals(SUM_URL, stored.getServiceApiData().getUrl());
        assertEquals("***", stored.getBody().get("access_token"));

        int accepted = OpenApiAsyncStatusEnum.Accepted.getStatus();
        // updateStatus returns the status it set; once back at Accepted, queryResult gives null
        // because the request is no longer Ready.
        assertEquals(accepted, service.updateStatus(REQ_ID, accepted));
        assertEquals(accepted, service.getResultStatus(REQ_ID));
        assertNull(service.queryResult(REQ_ID));
    }

    @Test
    void customApiRunsItsClassMethodWithTheBodyAsArguments() {
        long reqId = ID.genLongId();
        // The quantity goes in as the text 4 and must be converted to the int parameter.
        service.saveNewRequest(ApiServiceType.CUSTOM, reqId, customApiId, totalRequest("4"));

        assertTrue(waitFor(() -> service.getResultStatus(reqId) == READY, 30));
        ApiServiceData<Object> result = service.queryResult(reqId);
        assertTrue(result.isStatus(), result.getMessage());
        // 4 × 2.5 = 10.0.
        assertEquals(10.0, ((Number) result.getData()).doubleValue());
    }

    @Test
    void unknownRequestIdIsNotFound() {
        long unknown = ID.genLongId();
        // An unknown id gives NotFound, a null result, 0 updated and a null request, never an
        // exception.
        assertEquals(OpenApiAsyncStatusEnum.NotFound.getStatus(), service.getResultStatus(unknown));
        assertNull(service.queryResult(unknown));
        assertEquals(0, service.updateStatus(unknown, READY));
        assertNull(service.getRequestData(unknown));
    }

    @Test
    void failingCallsAreSavedAsFailedResults() {
        long scriptFails = ID.genLongId();
        long typeCannotRun = ID.genLongId();
        long methodFails = ID.genLongId();
        service.saveNewRequest(ApiServiceType.SCRIPT, scriptFails, 2L, request(FAIL_URL));
        // OPERATION is a type the worker cannot run; its failed result message names the type.
        service.saveNewRequest(ApiServiceType.OPERATION, typeCannotRun, 3L, request(SUM_URL));
        // Quantity 0 makes total throw no quantity.
        service.saveNewRequest(ApiServiceType.CUSTOM, methodFails, customApiId, totalRequest("0"));
        // Saving the same request id again is refused with HTTP_BAD_REQUEST and queues no second
        // item.
        OpenApiException duplicate = assertThrows(OpenApiException.class,
            () -> service.saveNewRequest(ApiServiceType.SCRIPT, scriptFails, 2L, request(FAIL_URL)));
        assertEquals(ApiErrorCode.HTTP_BAD_REQUEST, duplicate.getApiErrorCode());
        assertEquals(1, rows("select fid from t_openapi_queue where fkey=?", scriptFails).size());

        // Failed calls still reach Ready; the failure lies in the saved result, not in the status.
        assertTrue(waitFor(() -> service.getResultStatus(scriptFails) == READY
            && service.getResultStatus(typeCannotRun) == READY && service.getResultStatus(methodFails) == READY, 30));
        Row failed = one("select ferrmsg,foutstatus from t_openapi_asyncdata where fid=?", scriptFails);
        assertTrue(failed.get("ferrmsg").toString().contains("no stock"));
        // foutstatus 0 marks the saved result as failed.
        assertEquals("0", failed.get("foutstatus"));
        ApiServiceData<Object> refused = service.queryResult(typeCannotRun);
        assertFalse(refused.isStatus());
        assertTrue(refused.getMessage().contains("OPERATION"));
        assertTrue(one("select ferrmsg from t_openapi_asyncdata where fid=?", methodFails).get("ferrmsg").toString()
            .contains("no quantity"));
    }

    @Test
    void housekeepingFreesSilentWorkersAndTimesOutStaleItems() {
        assertTrue(OpenDbQueueMgr.getOpenQueueEnabled());
        // Waits up to 60 seconds for housekeeping to delete the silent worker seeded in setup.
        assertTrue(waitFor(() -> rows("select fid from t_openapi_queue_worker where fid=1").isEmpty(), 60));

        Row freed = one("select fstatus,fstarttime from t_openapi_queue where fid=11");
        // C1 with no start time leaves the item free for another worker to take.
        assertEquals("C1", freed.get("fstatus"));
        assertNull(freed.get("fstarttime"));
        assertTrue(waitFor(() -> "T1".equals(one("select fstatus from t_openapi_queue where fid=12").get("fstatus")), 10));
        Date activeAt = (Date) one("select factiveat from t_openapi_queue_worker where fhost=?", workerHost()).get("factiveat");
        // This account's worker has sent a heartbeat within the last two minutes.
        assertTrue(System.currentTimeMillis() - activeAt.getTime() < 120000L);
    }

    private static OpenApiRequest request(String url) {
        OpenApiData apiData = new OpenApiData();
        apiData.setUrl(url);
        Map<String, Object> body = new HashMap<>();
        body.put("a", 2);
        body.put("b", 3);
        body.put("access_token", "secret-token");
        OpenApiRequest request = new OpenApiRequest();
        request.setServiceApiData(apiData);
        request.setBody(body);
        return request;
    }

    /** A request to the custom API: quantity as text, price as a number, by the names the method has. */
    private static OpenApiRequest totalRequest(String qty) {
        // PriceApi declares only total, so index 0 is that method; the body keys are the parameter
        // names reflection reports for it.
        Parameter[] params = PriceApi.class.getDeclaredMethods()[0].getParameters();
        OpenApiRequest request = request(CUSTOM_URL);
        // Quantity as text and price as a number, so the call must convert both to the method's
        // parameter types.
        request.setBody(Map.of(params[0].getName(), qty, params[1].getName(), 2.5));
        return request;
    }

    private static long saveApi(String url, ApiServiceType type, Object... values) {
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("openapi_apilist");
        api.set("number", url);
        api.set("name", url);
        api.set("urlformat", url);
        // The service type code tells the worker whether to run a script or a class method.
        api.set("apiservicetype", type.getCode());
        api.set("httpmethod", "1");
        // Marks the API as asynchronous, so its calls are queued.
        api.set("isasync", true);
        // values holds name/value pairs; an odd count would throw on values[i + 1].
        for (int i = 0; i < values.length; i += 2) {
            api.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {api});
        // The id is assigned by the save.
        return api.getLong("id");
    }

    /** The host of this account's worker, as its heartbeat row names it. */
    private static String workerHost() {
        // fid<>1 leaves out the silent worker seeded in setup; waits up to 30 seconds for this
        // worker's heartbeat row.
        assertTrue(waitFor(() -> !rows("select fhost from t_openapi_queue_worker where fid<>1").isEmpty(), 30));
        return (String) one("select fhost from t_openapi_queue_worker where fid<>1").get("fhost");
    }

    private static boolean waitFor(BooleanSupplier condition, int seconds) {
        // The condition is checked before each 200 ms sleep; on timeout or interrupt the result is
        // false, and the interrupt flag is set again.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    private static void sql(String sql, Object... params) {
        // Queue tables live on the queue route, not basedata.
        DB.execute(ApiConstant.QUEUE_DB_ROUTE, sql, params);
    }

    private static Row one(String sql, Object... params) {
        // Throws IndexOutOfBoundsException when the query finds no row.
        return rows(sql, params).get(0);
    }

    private static List<Row> rows(String sql, Object... params) {
        List<Row> rows = new ArrayList<>();
        // Try-with-resources closes the DataSet once all its rows are copied into the list.
        try (DataSet dataSet = DB.queryDataSet("test", ApiConstant.QUEUE_DB_ROUTE, sql, params)) {
            dataSet.forEach(rows::add);
        }
        return rows;
    }
}
