/*
 * Runs the jobs of the data service as the platform calls them, through
 * OpenApiDataServiceFactory.getOpenApiDataService(), on APIs, apps and grants saved through the ORM.
 */
package kd.bos.openapi.base.dataservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.openapi.base.TestHost;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.model.ApiFilterModel;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.base.statdata.ApiStatService;
import kd.bos.openapi.base.util.DistributeCacheUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Runs the data service's jobs as the platform calls them: API lookup by URL, access checks, call
 * logging, call statistics, system parameters, idempotency and field mapping. Records are saved
 * through the ORM on top of one app and cloud created once for the class, with a shared request
 * context. Tests change fields of that context, such as the third app id and the user id, so each
 * test sets what it relies on. The service caches access data, so after each change to a saved
 * record the matching ApilAclManager remove call runs before the next check.
 */
class OpenApiDataServiceImplTest {

    private static final String ACCOUNT = "h3data";
    /**
     * Taken from the factory once for the whole class, as callers obtain it.
     */
    private static final OpenApiDataService SERVICE = OpenApiDataServiceFactory.getOpenApiDataService();
    /**
     * The app every test API belongs to; its cloud is "h3_cloud".
     */
    private static DynamicObject app;
    /**
     * Kept so tests can change the third app id and the user id on the same context the service
     * reads.
     */
    private static RequestContext ctx;

    @BeforeAll
    static void setUp() {
        TestHost.clearTables();
        // User 1001 is the context user that the permission row and the agency-user case are
        // compared with.
        ctx = TestHost.login(ACCOUNT, 1001);
        app = save(obj("bos_bizapp", "number", "h3_app", "name", "H3 app",
                "bizcloud", save(obj("bos_bizcloud", "number", "h3_cloud"))));
        // The entity object "third_app" is the business object that every test API points to.
        save(obj("bos_entityobject", "id", "third_app", "number", "third_app"));
    }

    /**
     * Takes field names and values in pairs; an odd-length list would index past the end and throw
     * ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject obj(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /**
     * Returns the same object so a test can read its primary key, which the save assigns.
     */
    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** A v2 query API of the test app, with the extra field values given. */
    private static DynamicObject api(String url, Object... values) {
        // Defaults for a v2 query API; the number swaps slashes for underscores, so "/v2/h3/acl"
        // becomes "_v2_h3_acl". The extra pairs are set afterwards and so override these defaults.
        DynamicObject api = obj("openapi_apilist", "number", url.replace('/', '_'), "name", url, "urlformat", url,
                "version", "2", "enable", "1", "appid", app, "apiservicetype", 1, "httpmethod", "1",
                "operation", "query", "bizobject", "third_app");
        for (int i = 0; i < values.length; i += 2) {
            api.set((String) values[i], values[i + 1]);
        }
        return api;
    }

    /**
     * Adds one row to the named entry collection; the owner has to be saved afterwards for the row
     * to reach the database.
     */
    private static void row(DynamicObject owner, String entry, Object... values) {
        DynamicObject row = owner.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
    }

    private static void forbidden(Executable call) {
        assertEquals(ApiErrorCode.HTTP_FORBIDDEN, assertThrows(OpenApiException.class, call).getApiErrorCode());
    }

    @Test
    void resolvesApisFromExactAndTemplateUrls() {
        // The save options set needReturn to true under "option" and false under "userOptions";
        // the expected "false" below shows the user option wins.
        DynamicObject order = api("/v2/h3/order/{id}", "saveoperation",
                "{\"option\":[{\"key\":\"needReturn\",\"values\":\"true\"}],"
                        + "\"userOptions\":[{\"key\":\"needReturn\",\"values\":\"false\"}]}");
        row(order, "orderby_entry", "order_field", "number", "order_mode", "desc");
        row(order, "filter_entity", "filter_column", "number", "filter_compare", "EQUAL", "filter_constant", "\"c1\"");
        row(order, "bodyentryentity", "id", 11L, "paramname", "lines", "objpropname", "entryentity", "paramtype", "Entries");
        // Row 12 is a child of row 11 through pid, so its path is "lines.ids"; both the Entries
        // and Array types count as multi-valued.
        row(order, "bodyentryentity", "id", 12L, "pid", 11L, "paramname", "ids", "paramtype", "Array");
        row(order, "respentryentity", "respparamname", "code", "respobjpropname", "number");
        save(order);
        // This exact URL is also matched by the template "/v2/h3/order/{id}".
        DynamicObject exact = save(api("/v2/h3/order/latest", "operation", "save"));
        save(api("/v1/h3/old", "version", "1", "number", "h3_old"));

        // "77" fills the {id} slot, so the template API is found.
        OpenApiData data = SERVICE.getOpenApiData("/v2/h3/order/77");
        assertEquals(order.getPkValue(), data.getApiId());
        assertEquals("/v2/h3/order/{id}", data.getApiUriModel().getApiUri());
        assertEquals("h3_app", data.getAppId());
        assertEquals("h3_cloud", data.getCloudId());
        assertEquals("third_app", data.getBizObject());
        assertEquals("false", data.getOptionsMap().get("needReturn"));
        assertEquals(Set.of("lines", "lines.ids"), SERVICE.getReqMulValParams("/v2/h3/order/{id}"));
        ApiModel model = OpenApiDataUtil.getApiModelFromCache("/v2/h3/order/{id}");
        assertEquals("number desc", model.getOrderBy());
        // The select set comes from the response entries' object property, here "number".
        assertEquals(Set.of("number"), model.getSelectSet());
        ApiFilterModel filter = model.getFilterList().get(0);
        assertEquals("=", filter.getCompareType());
        // The stored constant is the JSON text "\"c1\"", which is read back as c1, and EQUAL maps
        // to "=".
        assertEquals("c1", filter.getConstantValue());

        // An exact registration wins over a template that also matches.
        OpenApiData latest = SERVICE.getOpenApiData("/v2/h3/order/latest");
        assertEquals(exact.getPkValue(), latest.getApiId());
        // An exact match carries no URI template model.
        assertNull(latest.getApiUriModel());
        assertEquals("save", OpenApiDataUtil.getApiModelFromCache("/v2/h3/order/latest").getOperationType());
        assertEquals("h3_old", SERVICE.getOpenApiOldData(Map.of("number", "h3_old")).getApiNumber());
        // A URL with no registered API is expected to throw rather than return null.
        assertThrows(OpenApiException.class, () -> SERVICE.getOpenApiData("/v2/h3/unknown"));
    }

    @Test
    void resolvesEachServiceType() {
        save(obj("perm_permitem", "id", 4711L, "number", "view", "name", "View"));
        // A custom-class API (type 2) refers to its permission item by id as text; the lookup
        // resolves it to the name "View".
        save(api("/v2/h3/custom", "apiservicetype", 2, "classname", "demo.Custom", "permitemid", "4711"));
        save(api("/v2/h3/servlet", "apiservicetype", 4, "classname", "demo.Servlet"));
        // A script API (type 3) stores its pre-script; the cached model is expected to carry a
        // parsed script.
        save(api("/v2/h3/script", "apiservicetype", 3, "prescript_tag", "var total = 1 + 2;"));
        OpenApiData custom = SERVICE.getOpenApiData("/v2/h3/custom");
        assertEquals("demo.Custom", custom.getClassName());
        assertEquals("View", custom.getPermItemName());
        assertEquals("demo.Servlet", SERVICE.getOpenApiData("/v2/h3/servlet").getClassName());
        assertTrue(OpenApiDataUtil.getApiModelFromCache("/v2/h3/script").getApiScript() != null);
    }

    @Test
    void checksThirdAppAccessRuleByRule() {
        String url = "/v2/h3/acl";
        DynamicObject api = save(api(url));
        DynamicObject third = save(obj("third_app", "number", "h3_client", "enable", "1"));
        String thirdId = third.getPkValue().toString();
        // The check looks at the third app set on the context, so it has to match the saved app.
        ctx.setApi3rdAppId(thirdId);
        OpenApiData data = SERVICE.getOpenApiData(url);

        // With neither an ACL extension row nor an entry row granting this API, the app is
        // refused.
        forbidden(() -> SERVICE.checkThirdACL(url, null, data));
        DynamicObject ext = save(obj("open_thirdapp_aclext", "thirdapp", third, "apiservice", api.getPkValue()));
        // An ACL extension row that names the API is enough to grant it.
        SERVICE.checkThirdACL(url);
        DB.execute(DBRoute.basedata, "delete from t_open_thirdapp_aclext where fid = ?", new Object[] {ext.getPkValue()});
        row(third, "entryentity", "apiservice", api.getPkValue());
        save(third);
        // The ACL row is deleted and an entry row added, yet the test expects refusal until the
        // app's cached ACL data is dropped on the next line.
        forbidden(() -> SERVICE.checkThirdACL(url));
        ApilAclManager.removeIpinfondThirdAppAcl(thirdId);
        SERVICE.checkThirdACL(url);

        third.set("isagencyuser", true);
        // Agency-user mode lists only user 999, not the context user 1001; the test expects
        // refusal even with allowallapi on.
        row(third, "agencyuser", "fbasedataid", 999L);
        third.set("allowallapi", true);
        save(third);
        ApilAclManager.removeIpinfondThirdAppAcl(thirdId);
        forbidden(() -> SERVICE.checkThirdACL(url));
        // With agency mode off and the entry rows cleared, allowallapi alone is expected to grant
        // the API.
        third.set("isagencyuser", false);
        third.getDynamicObjectCollection("entryentity").clear();
        save(third);
        ApilAclManager.removeIpinfondThirdAppAcl(thirdId);
        SERVICE.checkThirdACL(url);

        // A forbidden authorization for the whole business app overrides the third app's own grant
        // once the app's cache is dropped.
        DynamicObject forbid = save(obj("open_appauthorize_list", "bizapp", app, "isforbidden", true));
        ApilAclManager.removeAppAclModel(app.getPkValue().toString());
        forbidden(() -> SERVICE.checkThirdACL(url));
        // The row is deleted and the cache dropped again, so the stop-time cases below test only
        // their own rule.
        DB.execute(DBRoute.basedata, "delete from t_open_appauthorize where fid = ?", new Object[] {forbid.getPkValue()});
        ApilAclManager.removeAppAclModel(app.getPkValue().toString());

        // A last stop time one day in the past is expected to block the app.
        third.set("laststoptime", new Date(System.currentTimeMillis() - 86_400_000L));
        save(third);
        ApilAclManager.removeIpinfondThirdAppAcl(thirdId);
        forbidden(() -> SERVICE.checkThirdACL(url));
        third.set("laststoptime", null);
        third.set("enable", "0");
        save(third);
        ApilAclManager.removeIpinfondThirdAppAcl(thirdId);
        forbidden(() -> SERVICE.checkThirdACL(url));

        // An unregistered URL is refused, not thrown as a lookup error.
        forbidden(() -> SERVICE.checkThirdACL("/v2/h3/none"));
        api.set("enable", "0");
        save(api);
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.add(new ListSelectedRow(api.getPkValue()));
        // API ACL data is cached per selected API row, so the disabled flag is seen only after
        // this removal.
        ApilAclManager.removeApiAclInfoModel(selected);
        forbidden(() -> SERVICE.checkThirdACL(url));
    }

    @Test
    void checksAnonymousAndCustomApiAccess() {
        String url = "/v2/h3/guest";
        // Guest access on this API is honoured only while the system property below is "true".
        DynamicObject api = save(api(url, "allowguest", true));
        DynamicObject third = save(obj("third_app", "number", "h3_guest", "enable", "1"));
        ctx.setApi3rdAppId(third.getPkValue().toString());
        forbidden(() -> SERVICE.checkThirdACL(url));
        // Reset in finally, together with the user id, because the property and the context
        // outlive this test.
        System.setProperty("login_api_support_anonymous", "true");
        try {
            SERVICE.checkThirdACL(url);
            // User id -1 is expected to pass as well while anonymous support is on.
            ctx.setUserId("-1");
            SERVICE.checkThirdACL(url);
            api.set("allowguest", false);
            save(api);
            // Dropping the API's cached ACL makes the cleared allowguest flag take effect.
            ApilAclManager.removeApiAclModel(url);
            forbidden(() -> SERVICE.checkThirdACL(url));
        } finally {
            System.clearProperty("login_api_support_anonymous");
            ctx.setUserId("1001");
        }

        // Without a third app on the context, an API limited to third-app authorisation is
        // refused.
        ctx.setApi3rdAppId(null);
        save(api("/v2/h3/only3rd", "isonlythirdappauth", true));
        forbidden(() -> SERVICE.checkThirdACL("/v2/h3/only3rd"));
        // Passing an "httpRequest" entry in the parameter map is expected to let the same call
        // through.
        SERVICE.checkThirdACL("/v2/h3/only3rd", Map.of("httpRequest", "MockHttpServletRequest"));

        save(api("/v2/h3/perm", "apiservicetype", 2, "permitemid", "4712"));
        OpenApiData data = SERVICE.getOpenApiData("/v2/h3/perm");
        // A custom API (type 2) with permission item 4712 is refused while user 1001 lacks that
        // permission.
        forbidden(() -> SERVICE.checkThirdACL("/v2/h3/perm", null, data));
        // Grants user 1001 permission 4712 for app h3_app on entity third_app, which is what the
        // check looks up.
        DB.execute(DBRoute.basedata, "insert into t_perm_userperm values (?, ?, ?, ?)",
                new Object[] {1001L, "h3_app", "third_app", "4712"});
        SERVICE.checkThirdACL("/v2/h3/perm", null, data);
    }

    private static OpenApiLogModel logModel(String number, String level, String request) {
        OpenApiLogModel model = new OpenApiLogModel();
        model.setApiNumber(number);
        model.setLogLevel(level);
        model.setRequest(request);
        model.setResponse("{\"total\":2}");
        model.setStatus(true);
        model.setTimeCost(25);
        return model;
    }

    @Test
    void logsCallsByLevelWithMasking() {
        ctx.setApi3rdAppId(null);
        // The first line is the method and path; the JSON body carries a token that has to be
        // masked before storing.
        String body = "POST /v2/h3/log\n{\"orderNo\":\"A1\",\"accessToken\":\"secret-9\"}";
        OpenApiLogModel full = logModel("h3_full", "full", body);
        // The in digest is built from the body's orderNo, so the stored digest is "order A1".
        full.setInDigestTemplate("order ${$data.orderNo}");
        SERVICE.writeApiOperationLog("/v2/h3/log", full);
        // At summary level the request and response are expected not to be stored.
        SERVICE.writeApiOperationLog("/v2/h3/log", logModel("h3_summary", "summary", body));
        // An empty API number is stored with opname "404", and the jwt value is masked at detail
        // level as well.
        SERVICE.writeApiOperationLog("/v2/h3/none", logModel("", "detail", "{\"jwt\":\"abc\"}"));
        // Cut to 1600 characters, then masked: the short token grows the text past the cut.
        String longBody = "{\"accessToken\":\"k9\",\"note\":\"" + "x".repeat(1701) + "\"}";
        SERVICE.writeApiOperationLog("/v2/h3/log", logModel("h3_long", "detail", longBody));

        DynamicObject fullRow = QueryServiceHelper.queryOne("openapi_log_data", "id,opdesc,request,response,indigest",
                new QFilter("opname", "=", "h3_full").toArray());
        assertEquals("/v2/h3/log", fullRow.getString("opdesc"));
        assertTrue(fullRow.getString("request").contains("\"accessToken\":\"***\""));
        assertEquals("{\"total\":2}", fullRow.getString("response"));
        assertEquals("order A1", fullRow.getString("indigest"));
        // The detail row shares its id with the log-data row, and its request parameters are
        // masked too.
        DynamicObject detail = QueryServiceHelper.queryOne("openapi_log_detail", "reqpara_tag",
                new QFilter("id", "=", fullRow.get("id")).toArray());
        assertFalse(detail.getString("reqpara_tag").contains("secret"));
        DynamicObject summary = QueryServiceHelper.queryOne("openapi_log_data", "request,response",
                new QFilter("opname", "=", "h3_summary").toArray());
        assertNull(summary.get("request"));
        assertNull(summary.get("response"));
        assertEquals("{\"jwt\":\"***\"}", QueryServiceHelper.queryOne("openapi_log_data", "request",
                new QFilter("opname", "=", "404").toArray()).getString("request"));
        // Trace: "k9" becomes "***", one character longer, so the 1600 characters kept grow to
        // 1601.
        assertEquals(1601, QueryServiceHelper.queryOne("openapi_log_data", "request",
                new QFilter("opname", "=", "h3_long").toArray()).getString("request").length());

        OpenApiLogModel signed = logModel("h3_signed", "detail", "cut");
        signed.setSignAuth(true);
        // For signed calls the whole request is read from this cache entry, keyed by the trace id,
        // instead of the model's "cut" text.
        DistributeCacheUtil.setCacheByKey("SignAuthRequestCache", ctx.getTraceId(), "{\"whole\":1}", ACCOUNT, 60);
        SERVICE.writeApiOperationLog("/v2/h3/log", signed);
        assertEquals("{\"whole\":1}", QueryServiceHelper.queryOne("openapi_log_data", "request",
                new QFilter("opname", "=", "h3_signed").toArray()).getString("request"));
        // The cache entry is removed once the log is written.
        assertNull(DistributeCacheUtil.getCacheByKey("SignAuthRequestCache", ctx.getTraceId(), ACCOUNT));
    }

    private static OpenApiStatModel stat(boolean status, int cost, long requestSize) {
        OpenApiStatModel model = new OpenApiStatModel();
        model.setStatus(status);
        model.setTimeCost(cost);
        model.setRequestSize(requestSize);
        return model;
    }

    /**
     * Returns null when no row exists; third app 77 matches the id set on the context below.
     */
    private static long[] statRow(long apiId) {
        return DB.query(DBRoute.basedata, "select fcnt, fsuccesscnt, fcost, frequest_size from t_openapi_statdata_min "
                + "where fapiid = ? and fthirdid = 77", new Object[] {apiId}, rs -> rs.next()
                        ? new long[] {rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4)} : null);
    }

    @Test
    void countsCallsPerApiAndApp() {
        // Registers the account under the context tenant before any counts are written.
        DB.execute(DBRoute.basedata, "insert into t_dc_account (faccountid, ftenantid) values (?, ?)",
                new Object[] {ACCOUNT, ctx.getTenantId()});
        ctx.setApi3rdAppId("77");
        SERVICE.writeApiStatData(501L, stat(true, 10, 500));
        // Trace for API 501: 2 calls, 1 success, cost 10+30=40, and request size 500, so the
        // failed call's 300 is not added.
        SERVICE.writeApiStatData(501L, stat(false, 30, 300));
        // API id 0 is expected never to be written.
        SERVICE.writeApiStatData(0L, stat(true, 5, 5));
        // With the global stat switch off, the call for API 502 is not counted; the switch is
        // cleared in finally.
        System.setProperty("OpenApi.ApiStat.Enabled", "false");
        try {
            SERVICE.writeApiStatData(502L, stat(true, 10, 500));
        } finally {
            System.clearProperty("OpenApi.ApiStat.Enabled");
        }
        // With the account's api_stat parameter off the counts stay in memory for a later write.
        System.setProperty("api_stat", "false");
        try {
            ApiStatService.getInstance().forceCollectAllToDb();
        } finally {
            System.clearProperty("api_stat");
        }
        // Nothing is written for 501 while the api_stat parameter is off.
        assertNull(statRow(501L));
        // A call counted while the batch is written (here by a trigger on the insert) is written
        // in the next round; a round whose insert fails keeps its counts.
        DB.execute(DBRoute.basedata, "create trigger h3_stat after insert on t_openapi_statdata_min for each row call '"
                + CollectDuringWrite.class.getName() + "'");
        // The trigger runs during this round's insert, so API 503 is counted after the batch was
        // taken.
        ApiStatService.getInstance().forceCollectAllToDb();
        DB.execute(DBRoute.basedata, "drop trigger h3_stat");
        // The test's context is installed again on this thread before reading back.
        RequestContextCreator.restoreForMQ(ctx);
        assertEquals("[2, 1, 40, 500]", java.util.Arrays.toString(statRow(501L)));
        assertNull(statRow(502L));
        assertNull(statRow(0L));
        assertNull(statRow(503L));
        // With the table renamed the insert fails, and the test expects API 503's counts to be
        // kept for the next round.
        DB.execute(DBRoute.basedata, "alter table t_openapi_statdata_min rename to t_h3_stat_off");
        ApiStatService.getInstance().forceCollectAllToDb();
        DB.execute(DBRoute.basedata, "alter table t_h3_stat_off rename to t_openapi_statdata_min");
        ApiStatService.getInstance().forceCollectAllToDb();
        RequestContextCreator.restoreForMQ(ctx);
        // Trace for API 503: the trigger's one successful call gives count 1, success 1, cost 7,
        // size 0.
        assertEquals("[1, 1, 7, 0]", java.util.Arrays.toString(statRow(503L)));
    }

    /**
     * An H2 trigger runs on each inserted row while the statistics batch is written.
     */
    public static class CollectDuringWrite implements org.h2.api.Trigger {
        @Override
        public void fire(java.sql.Connection conn, Object[] oldRow, Object[] newRow) {
            ApiStatService.getInstance().collect(503L, 77L, true, 7, 0);
        }
    }

    @Test
    void readsWhiteListedSystemParameters() {
        // Only the parameter name and value change between inserts.
        String sql = "insert into t_bas_appparameter values ('W3NF+MX967M', 1, 0, ?, ?)";
        DB.execute(DBRoute.basedata, sql, new Object[] {"api_log_days", "9"});
        DB.execute(DBRoute.basedata, sql, new Object[] {"extpara", "k1=v1;k2=v2"});
        System.setProperty("api_log_days", "7");
        System.setProperty("h3_unlisted", "x");
        try {
            // Before the dev flag is stored, the system property "7" is expected to win over the
            // stored "9".
            assertEquals("7", SERVICE.getSysParameter("api_log_days", "30"));
            // A name outside the allowed list returns the default even though a system property is
            // set.
            assertEquals("d", SERVICE.getSysParameter("h3_unlisted", "d"));
            DB.execute(DBRoute.basedata, sql, new Object[] {"api_sysconfig_dev", "true"});
            // Once api_sysconfig_dev is stored as true, the stored 9 is expected instead of the
            // property.
            assertEquals("9", SERVICE.getSysParameter("api_log_days", "30"));
            // extpara "k1=v1;k2=v2" is split into pairs, so k2 gives v2, while "k" matches no
            // whole key and gives the default.
            assertEquals("v2", SERVICE.getSysExtPara("k2", "none"));
            assertEquals("none", SERVICE.getSysExtPara("k", "none"));
        } finally {
            System.clearProperty("api_log_days");
            System.clearProperty("h3_unlisted");
            // Parameter rows and properties are removed so other tests read their defaults.
            DB.execute(DBRoute.basedata, "delete from t_bas_appparameter");
        }
    }

    @Test
    void catchesRepeatedRequests() {
        // The first call with a key is new (false), the same key again is a repeat (true), and a
        // different key is new.
        assertFalse(SERVICE.checkIdempotency("/v2/h3/idem", "key-1"));
        assertTrue(SERVICE.checkIdempotency("/v2/h3/idem", "key-1"));
        assertFalse(SERVICE.checkIdempotency("/v2/h3/idem", "key-2"));

        // The body map together with the query string "a=1" forms the request's identity.
        assertFalse(SERVICE.checkIdempotency("/v2/h3/idem", Map.of("n", 1), "a=1"));
        assertTrue(SERVICE.checkIdempotency("/v2/h3/idem", Map.of("n", 1), "a=1"));

        // A proxy request that answers only the Content-Type header, with a form content type, and
        // null for everything else.
        HttpServletRequest form = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> "getHeader".equals(method.getName())
                        && "Content-Type".equals(args[0]) ? "application/x-www-form-urlencoded" : null);
        OpenApiContext.setRequest(form);
        try {
            // For a form request the context map values count as well, so changing b from 2 to 3
            // makes the same body new again.
            OpenApiContext.contextMap().put("b", "2");
            assertFalse(SERVICE.checkIdempotency("/v2/h3/idem", body("x"), "a=1"));
            assertTrue(SERVICE.checkIdempotency("/v2/h3/idem", body("x"), "a=1"));
            OpenApiContext.contextMap().put("b", "3");
            assertFalse(SERVICE.checkIdempotency("/v2/h3/idem", body("x"), "a=1"));
            // Once an input parameter is set, it is used instead of the stream, so the body
            // "other" is a repeat of "x" with b=3.
            OpenApiContext.setInputParameter("x");
            assertTrue(SERVICE.checkIdempotency("/v2/h3/idem", body("other"), "a=1"));
        } finally {
            // Clearing the context keeps the proxy request away from later tests on this thread.
            OpenApiContext.clear();
        }
    }

    private static ByteArrayInputStream body(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void mapsRequestFieldsAndReadsCommonSettings() {
        DynamicObject api = api("/v2/h3/fields");
        row(api, "bodyentryentity", "paramname", "orderNo", "objpropname", "billno");
        save(api);
        Long apiId = (Long) api.getPkValue();
        // A mapped request parameter gives its object field; an unmapped one is returned
        // unchanged.
        assertEquals("billno", SERVICE.findObjectFieldName(apiId, "orderNo"));
        assertEquals("other", SERVICE.findObjectFieldName(apiId, "other"));
        // Saves a common setting of type 2 under the key "h3.key".
        save(obj("openapi_common_config", "common_type", 2, "common_key", "h3.key", "common_value", "v"));
        assertEquals("v", SERVICE.findCommonConfigValueBy(2, "h3.key", ACCOUNT));
        // Type 0 and an empty key are both refused with Data_Invalid rather than returning null.
        assertEquals(ApiErrorCode.Data_Invalid, assertThrows(OpenApiException.class,
                () -> SERVICE.findCommonConfigValueBy(0, "h3.key", ACCOUNT)).getApiErrorCode());
        assertEquals(ApiErrorCode.Data_Invalid, assertThrows(OpenApiException.class,
                () -> SERVICE.findCommonConfigValueBy(2, "", ACCOUNT)).getApiErrorCode());
    }
}
