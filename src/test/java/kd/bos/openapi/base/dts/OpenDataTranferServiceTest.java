/*
 * Imports of API definitions through OpenDataTranferService, with input written by the handlers'
 * export side: a round trip of an API record with entries, a batch with a failing record, and the
 * merge of extended entries under another developer.
 */
package kd.bos.openapi.base.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.isc.service.dts.bean.ImportStatus;
import kd.bos.openapi.base.TestHost;
import kd.bos.openapi.base.dts.bean.OpenImportResponse;
import kd.bos.openapi.base.task.importTask.OpenApiDtsModel;
import kd.bos.openapi.base.task.importTask.OpenImportTask2;
import kd.bos.openapi.base.util.IsvExtUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each test starts from the tables emptied and reseeded by setUp, so no test depends on rows
 * written by another.
 */
class OpenDataTranferServiceTest {

    /**
     * The entity name used for API records, for their symbols and for loading them back after an
     * import.
     */
    private static final String API = "openapi_apilist";

    /**
     * The service is built on a default config; json() below asks another default config for the
     * same per-entity handler, so test input is written the way that handler exports it.
     */
    private final OpenDataTranferService service = new OpenDataTranferService(new OpenDataTranferServiceConfig());

    @BeforeEach
    void setUp() {
        // Logs in as user 7; the import is expected to stamp this user as creator in place of the
        // one the record carries.
        TestHost.login("dts_test", 7L);
        TestHost.clearTables();
        DB.update(DBRoute.basedata, "insert into t_sec_user (fid, fnumber) values (5, 'u5'), (7, 'u7')");
        // E1 maps to the standard entity bos_user and E2 to isv_bill; tests pick one or the other
        // as an API's business object.
        DB.update(DBRoute.basedata, "insert into t_meta_entityobject (fid, fnumber) values ('E1', 'bos_user'), ('E2', 'isv_bill')");
        // Marks isv_bill as belonging to developer myisv, which is what makes API 1004 in the
        // merge test an API of that developer's own entity.
        DB.update(DBRoute.basedata, "insert into t_meta_formdesign (fid, fnumber, fisv) values (11, 'isv_bill', 'myisv')");
    }

    @Test
    void roundTripOfApiWithEntries() throws Exception {
        // The two body rows get ids 10011 (pid 0) and 20022 (pid 10011), because api() computes id
        // * 10 + pid + 1 from the previous row's id.
        DynamicObject api = api(1001L, "E1", "a", "b");
        // Creator 5 and a create time of epoch 0 are set only so the assertions below can show the
        // import does not keep them.
        api.set("creator", 5L);
        api.set("createtime", new Date(0));
        api.getDynamicObjectCollection("filter_entity").addNew().set("filter_column", "number");
        // doImport2 reads a JSON array of symbol/data envelopes, as file() writes it; every
        // response must be SUCCESS.
        assertOk(service.doImport2(new StringReader(file(api)), null));

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(1001L, API);
        assertEquals("api1", saved.getString("name"));
        // The record stored the id E1, and loading it resolves to the number of the matching
        // t_meta_entityobject row.
        assertEquals("bos_user", saved.getString("bizobject.number"));
        assertEquals(7L, saved.getLong("creator_id"));
        assertTrue(saved.getDate("createtime").getTime() > 0);
        DynamicObjectCollection body = saved.getDynamicObjectCollection("bodyentryentity");
        assertEquals(List.of("a", "b"), List.of(body.get(0).getString("objpropname"), body.get(1).getString("objpropname")));
        // The parent link survives the import: the second row's pid is still the first row's id.
        assertEquals(body.get(0).getLong("id"), body.get(1).getLong("pid"));
        assertEquals("number", saved.getDynamicObjectCollection("filter_entity").get(0).getString("filter_column"));

        // A second import of the same id with one body row and no filter rows: the assertions
        // below expect the stored entries to be replaced, not merged, while the creator stays 7.
        DynamicObject again = api(1001L, "E1", "c");
        again.set("name", "api1b");
        assertOk(service.doImport2(new StringReader(file(again)), null));
        saved = BusinessDataServiceHelper.loadSingle(1001L, API);
        assertEquals("api1b", saved.getString("name"));
        assertEquals(7L, saved.getLong("creator_id"));
        assertEquals(1, saved.getDynamicObjectCollection("bodyentryentity").size());
        assertTrue(saved.getDynamicObjectCollection("filter_entity").isEmpty());

        // Text that is not JSON makes the handler throw with Data_Invalid instead of returning an
        // object.
        OpenApiException e = assertThrows(OpenApiException.class,
                () -> new OpenDataTranferServiceConfig().getHandler(API).jsonToObject("not json"));
        assertEquals(ApiErrorCode.Data_Invalid, e.getApiErrorCode());
    }

    @Test
    void batchAnswersEachRecord() {
        DynamicObject bad = api(1002L, "E1", "a");
        // A version far longer than usual is set so that this record fails on save while the next
        // one succeeds.
        bad.set("version", "far-too-long-version");
        DynamicObject acl = BusinessDataServiceHelper.newDynamicObject("open_apiauthorize");
        acl.set("id", 3001L);
        acl.set("api_number", "api1002");
        // Two user rows, 5 and 7, both seeded in setUp, so the saved authorization can be counted
        // as 2.
        for (long user : new long[]{5L, 7L}) {
            acl.getDynamicObjectCollection("api_users").addNew().set("fbasedataid", user);
        }
        // Each model pairs a symbol, whose ref flag marks the authorization as a ref record, with
        // the exported data.
        List<OpenApiDtsModel> models = List.of(
                new OpenApiDtsModel(symbol(API, "api1002", false), json(bad)),
                new OpenApiDtsModel(symbol("open_apiauthorize", "acl", true), json(acl)));
        // doImport fills these counters; both end at 2, so the failed record is counted as
        // processed too.
        AtomicInteger processed = new AtomicInteger();
        AtomicInteger total = new AtomicInteger();

        @SuppressWarnings("unchecked")
        List<OpenImportResponse> responses = (List<OpenImportResponse>) service.doImport(models, new OpenImportTask2("task9"), processed, total, null);

        // Responses come back in model order, and the failure of the first record neither stops
        // nor rolls back the second.
        assertEquals(ImportStatus.FAILURE, responses.get(0).getStatus());
        assertFalse(responses.get(0).isRef());
        // The failed record leaves nothing stored.
        assertFalse(QueryServiceHelper.exists(API, 1002L));
        assertEquals(ImportStatus.SUCCESS, responses.get(1).getStatus());
        assertTrue(responses.get(1).isRef());
        assertEquals(2, BusinessDataServiceHelper.loadSingle(3001L, "open_apiauthorize").getDynamicObjectCollection("api_users").size());
        assertEquals(2, processed.get());
        assertEquals(2, total.get());
        // The task id passed in OpenImportTask2 is written to the import header table.
        assertEquals("task9", DB.query(DBRoute.basedata, "select ftaskid from t_open_dts_imp_header", rs -> rs.next() ? rs.getString(1) : null));
        // Only the first status row of each table is read: the non-ref record's table shows
        // FAILURE, the ref record's table SUCCESS.
        assertEquals("FAILURE", status("t_open_dts_imp_mrs"));
        assertEquals("SUCCESS", status("t_open_dts_imp_rrs"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void importCopiesTheRowsOfSubEntries() throws Exception {
        // Reflection puts a made-up entity into the cache's private static DEFINITIONS map: order
        // h3_order holds entryentity, which holds subentryentity, each in its own table.
        Field definitions = EntityMetadataCache.class.getDeclaredField("DEFINITIONS");
        definitions.setAccessible(true);
        ((Map<String, JSONObject>) definitions.get(null)).put("h3_order", JSON.parseObject("{\"table\": \"t_h3_order\", "
                + "\"operations\": {\"save\": \"save\"}, \"fields\": {\"number\": \"text\", \"entryentity\": "
                + "{\"entry\": \"t_h3_order_e\", \"fields\": {\"qty\": \"int\", \"subentryentity\": "
                + "{\"entry\": \"t_h3_order_s\", \"type\": \"subentry\", \"fields\": {\"note\": \"text\"}}}}}}"));
        // The tables and columns match the definition above, with an f prefix on each field name.
        DB.execute(DBRoute.basedata, "create table t_h3_order (fid bigint primary key, fnumber varchar(50))");
        DB.execute(DBRoute.basedata, "create table t_h3_order_e (fentryid bigint primary key, fid bigint, fseq int, fqty int)");
        DB.execute(DBRoute.basedata, "create table t_h3_order_s (fentryid bigint primary key, fid bigint, fseq int, fnote varchar(50))");
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("h3_order");
        order.set("id", 4001L);
        order.set("number", "o1");
        DynamicObject row = order.getDynamicObjectCollection("entryentity").addNew();
        row.set("qty", 2);
        // One entry row with qty 2 carries one sub-entry row, so the test can check that rows two
        // levels deep are imported.
        row.getDynamicObjectCollection("subentryentity").addNew().set("note", "gift");

        assertOk((List<OpenImportResponse>) service.doImport(List.of(new OpenApiDtsModel(symbol("h3_order", "o1", false), json(order))),
                new OpenImportTask2("task10"), new AtomicInteger(), new AtomicInteger(), null));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(4001L, "h3_order").getDynamicObjectCollection("entryentity").get(0);
        assertEquals(2, saved.getInt("qty"));
        assertEquals("gift", saved.getDynamicObjectCollection("subentryentity").get(0).getString("note"));
    }

    @Test
    void importUnderAnotherIsvKeepsExtendedRowsOfStandardEntityApis() {
        // API 1003 is on the standard entity E1 and already holds a row and a filter row added by
        // developer myisv.
        DynamicObject stored = api(1003L, "E1", "a");
        DynamicObject ext = stored.getDynamicObjectCollection("bodyentryentity").addNew();
        ext.set("objpropname", "ext1");
        ext.set("body_isv", "myisv");
        stored.getDynamicObjectCollection("filter_entity").addNew().set("filter_isv", "myisv");
        // API 1004 is on E2, the entity that myisv owns.
        DynamicObject isvStored = api(1004L, "E2", "a");
        isvStored.getDynamicObjectCollection("filter_entity").addNew().set("filter_isv", "myisv");
        SaveServiceHelper.save(new DynamicObject[]{stored, isvStored});
        DynamicObject extended = api(1005L, "E1", "a");
        // With is_extended set, importing API 1005 under the ISV_KINGDEE developer is expected to
        // be refused.
        extended.set("is_extended", true);

        System.setProperty("isv.id", IsvExtUtil.ISV_KINGDEE);
        try {
            List<OpenImportResponse> refused = service.doImportFromCloud(List.of(envelope(extended)), null);
            assertEquals(ImportStatus.FAILURE, refused.get(0).getStatus());
            // The refusal message names the API's number, api1005.
            assertTrue(refused.get(0).getMessage().contains("api1005"));
            System.setProperty("isv.id", "myisv");
            // As myisv, plain copies of 1003 and 1004 with only row a and no filter rows are
            // imported.
            assertOk(service.doImportFromCloud(List.of(envelope(api(1003L, "E1", "a")), envelope(api(1004L, "E2", "a"))), null));
        } finally {
            // Clearing the property in finally keeps the developer id from leaking into other
            // tests, even when an assertion fails.
            System.clearProperty("isv.id");
        }
        DynamicObject merged = BusinessDataServiceHelper.loadSingle(1003L, API);
        List<String> props = new ArrayList<>();
        merged.getDynamicObjectCollection("bodyentryentity").forEach(row -> props.add(row.getString("objpropname")));
        // On the standard entity's API, the stored myisv row is kept after the imported row a.
        assertEquals(List.of("a", "ext1"), props);
        assertEquals("myisv", merged.getDynamicObjectCollection("filter_entity").get(0).getString("filter_isv"));
        // On the API of myisv's own entity, the stored filter row is not kept, because the import
        // has none.
        assertTrue(BusinessDataServiceHelper.loadSingle(1004L, API).getDynamicObjectCollection("filter_entity").isEmpty());
    }

    /** An API whose body entries are a chain: each row is the child of the one before. */
    private static DynamicObject api(long id, String bizObject, String... props) {
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject(API);
        api.set("id", id);
        api.set("number", "api" + id);
        // With id 1001 the number is api1001 and the name api1.
        api.set("name", "api" + (id - 1000));
        api.set("bizobject", bizObject);
        // The first row has pid 0; each later row takes the previous row's id as its pid, e.g. for
        // id 1001 row ids 10011 and 20022.
        long pid = 0;
        for (String prop : props) {
            DynamicObject row = api.getDynamicObjectCollection("bodyentryentity").addNew();
            row.set("id", id * 10 + pid + 1);
            row.set("pid", pid);
            row.set("objpropname", prop);
            pid = row.getLong("id");
        }
        return api;
    }

    private static String json(DynamicObject obj) {
        // Uses the export side of the handler registered for the object's entity name, so the text
        // matches what an import of that entity expects.
        return new OpenDataTranferServiceConfig().getHandler(obj.getDataEntityType().getName()).objectToJson(obj);
    }

    private static String symbol(String entity, String number, boolean ref) {
        // The JSON is built by concatenation without escaping, so entity and number must not
        // contain quotes or backslashes.
        return "{\"entity\":\"" + entity + "\",\"number\":\"" + number + "\",\"ref\":" + ref + "}";
    }

    private static String envelope(DynamicObject api) {
        // Always an API symbol with ref false, followed by the exported data.
        return "{\"symbol\":" + symbol(API, api.getString("number"), false) + ",\"data\":" + json(api) + "}";
    }

    private static String file(DynamicObject api) {
        // Wraps one envelope in a JSON array, the shape doImport2 reads.
        return "[" + envelope(api) + "]";
    }

    private static String status(String table) {
        // Gives the status of the first row only, or null when the table is empty.
        return DB.query(DBRoute.basedata, "select fstatus from " + table, rs -> rs.next() ? rs.getString(1) : null);
    }

    private static void assertOk(List<OpenImportResponse> responses) {
        // Passes each response's message as the failure text, so a failed import shows its reason.
        responses.forEach(r -> assertEquals(ImportStatus.SUCCESS, r.getStatus(), r.getMessage()));
    }
}
