/*
 * Script APIs as the open API loads them by URL: the pre-script of an openapi_apilist record of the
 * script service type, compiled with its resources and parameter names, run on request data; and
 * the request/response conversion that the data service runs through OpenApiScriptUtil.
 */
package kd.bos.openapi.base.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.base.TestHost;
import kd.bos.openapi.base.dataservice.OpenApiDataUtil;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * setUp clears the tables, logs in and saves two openapi_apilist records. One has a pre-script
 * that reads the database and the entity resource; the other's script is only spaces. The tests
 * look these records up by URL, either through OpenApiDataUtil's cached model or through the data
 * service from OpenApiDataServiceFactory, so both tests rely on the records saved once for the
 * class. apiId keeps the first record's primary key for use as response data.
 */
class ScriptApiTest {

    private static final String URL = "/v2/h2/script/total";
    /**
     * The script uses the resource aliases db and apis and the body parameters url, qty and note,
     * all declared on the record by api.
     */
    private static final String SCRIPT = "var rows = dbQuery(db, 'select fnumber from t_open_apiservice where furlformat = ?', [url]);\n"
            + "({number: rows[0].fnumber, entity: apis.getName(), total: qty * 2, note: note})";
    private static Object apiId;

    @BeforeAll
    static void setUp() {
        TestHost.clearTables();
        TestHost.login("h2scriptapi", 2002);
        // save returns the same object, so getPkValue reads the id that saving assigned.
        apiId = save(api(URL, SCRIPT)).getPkValue();
        save(api("/v2/h2/script/blank", "  "));
    }

    private static DynamicObject api(String url, String script) {
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("openapi_apilist");
        // The number is h2_ plus the last URL segment, so /v2/h2/script/total becomes h2_total,
        // which the script later reads back from the database.
        api.set("number", "h2_" + url.substring(url.lastIndexOf('/') + 1));
        api.set("urlformat", url);
        api.set("apiservicetype", 3);
        api.set("httpmethod", "1");
        api.set("prescript_tag", script);
        // Alias db is bound to the basedata route and alias apis to the openapi_apilist entity,
        // which is why apis.getName() yields that entity name.
        row(api, "resourceentity", "resalias", "db", "rescategory", "DB", "resref", "basedata");
        row(api, "resourceentity", "resalias", "apis", "rescategory", "ENTITY", "resref", "openapi_apilist");
        for (String name : new String[] {"url", "qty", "note"}) {
            row(api, "bodyentryentity", "paramname", name, "paramtype", "String");
        }
        row(api, "respentryentity", "respparamname", "total");
        return api;
    }

    /**
     * The values alternate field name and value, so they must come in pairs.
     */
    private static void row(DynamicObject owner, String entry, Object... values) {
        DynamicObject row = owner.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    @Test
    void runsTheScriptOfAScriptApi() {
        OpenApiScript script = OpenApiDataUtil.getApiModelFromCache(URL).getApiScript();
        // A HashMap is needed because note maps to null, which Map.of rejects. qty 3 doubles to 6,
        // and the absent note reads as null.
        Map<String, Object> result = new HashMap<>();
        result.put("number", "h2_total");
        result.put("entity", "openapi_apilist");
        result.put("total", 6);
        result.put("note", null);
        assertEquals(result, script.eval(Map.of("url", URL, "qty", 3)));
        // A script of only whitespace leaves the model with no compiled script.
        assertNull(OpenApiDataUtil.getApiModelFromCache("/v2/h2/script/blank").getApiScript());
    }

    @Test
    void convertsRequestAndResponseByUrl() {
        OpenApiDataService service = OpenApiDataServiceFactory.getOpenApiDataService();
        Map<String, Object> request = Map.of("qty", 3);
        List<Object> response = List.of(apiId);
        // For this URL, both conversions hand back the very request and response objects they were
        // given.
        assertSame(request, service.parseInScript(URL, request, Map.of(), Map.of()));
        assertSame(response, service.parseOutScript(URL, request, Map.of(), Map.of(), response, Map.of()));

        // null and whitespace-only source count as empty; any other text does not.
        assertTrue(OpenApiScriptUtil.isEmptyScript(null));
        assertTrue(OpenApiScriptUtil.isEmptyScript(OpenApiScript.compile(" \n ")));
        assertFalse(OpenApiScriptUtil.isEmptyScript(OpenApiScript.compile("1")));
    }
}
