/*
 * Compiles and runs scripts through OpenApiScript as the open API does: every eval form, the names
 * its static block registers, the registered functions and the toolkits' functions.
 */
package kd.bos.openapi.base.script;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.isc.util.script.ScriptBinding;
import kd.bos.isc.util.script.core.Reference;
import kd.bos.openapi.base.TestHost;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * Scripts reach OpenApiScript in two ways. One is compile, which returns a reusable script that
 * eval runs against a Map, a ScriptBinding, a ScriptContext or nothing. The other is the static
 * eval of a source string. The login in setUp runs once for the class, so every test shares that
 * request context. Results are compared as plain Java values (numbers, strings, lists, maps,
 * arrays and java.sql.Types codes), and failures as the ApiErrorCode of an OpenApiException.
 */
class OpenApiScriptTest {

    @BeforeAll
    static void setUp() {
        TestHost.login("h2script", 2001);
    }

    @Test
    void compilesAndRunsInEveryForm() {
        OpenApiScript sum = OpenApiScript.compile("a + b");
        // One compiled script runs with three different bindings. Numbers add to 3, while the
        // strings from the ScriptBinding join to "xy".
        assertEquals(3, sum.eval(Map.of("a", 1, "b", 2)));
        ScriptBinding binding = new ScriptBinding();
        binding.put("a", "x");
        binding.put("b", "y");
        assertEquals("xy", sum.eval(binding));
        SimpleScriptContext ctx = new SimpleScriptContext();
        ctx.setBindings(new SimpleBindings(new HashMap<>(Map.of("a", 4, "b", 5))), SimpleScriptContext.ENGINE_SCOPE);
        assertEquals(9, sum.eval(ctx));
        // With no variables given, a stays unbound, so typeof yields "undefined" rather than an
        // error.
        assertEquals("undefined", OpenApiScript.compile("typeof a").eval());
        assertEquals("a + b", sum.toString());

        // Compile-time names: a Reference reads the run's variable, absent ones as null.
        Map<String, Object> names = Map.of("x", Reference.create("x"), "y", Reference.create("y"), "k", "fixed");
        OpenApiScript refs = OpenApiScript.compile("[x, y, k]", names);
        // Arrays.asList is needed because the expected list holds a null, which List.of rejects.
        // Here x is bound to "v", y is absent and reads as null, and k keeps its compile-time
        // value.
        assertEquals(java.util.Arrays.asList("v", null, "fixed"), refs.eval(Map.of("x", "v")));

        // Objects come back as maps, and the one-variable form converts its value to JSON first.
        Object order = OpenApiScript.eval(OpenApiScript.compile("({no: $data.no, n: $data.lines.length})"), "$data",
                Map.of("no", "A1", "lines", List.of(1, 2)));
        // Because $data goes through JSON, lines.length works on the Java list and gives 2.
        assertEquals(Map.of("no", "A1", "n", 2), order);

        // DATETIME and TIMESTAMP both map to Types.TIMESTAMP, so that code appears twice in the
        // list.
        assertEquals(List.of(Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT),
                OpenApiScript.eval("[VARCHAR, DATETIME, TIMESTAMP, BIGINT]"));
        // Passing FJ_WriteMapNullValue keeps the null-valued key in the JSON text.
        assertEquals("{\"a\":null}", OpenApiScript.eval("toJSONString({a: null}, FJ_WriteMapNullValue)"));
        // The 16-character key is a valid AES-128 key. Encrypting, decrypting, then Base64
        // encoding and decoding returns the original text.
        assertEquals("pay 100", OpenApiScript.compile("Base64Decode(Base64Encode(AES_ECB_PKCS5_Decrypt(AES_ECB_PKCS5(t, k), k)))")
                .eval(Map.of("t", "pay 100", "k", "0123456789abcdef")));
        // ToEasID and ToLongID undo each other, so 42 comes back as a long.
        assertEquals(42L, OpenApiScript.eval("ToLongID(ToEasID(42))"));
        assertEquals("function", OpenApiScript.eval("typeof JwkToRSAPrivateKey"));

        OpenApiScript slow = OpenApiScript.compile("java.lang.Thread.sleep(t); 'done'");
        // With a 50 ms limit, the 10 000 ms sleep is cut off by an IllegalStateException. The 5 s
        // bound shows the run did not wait for the sleep to end.
        slow.setTimeout(50);
        long start = System.currentTimeMillis();
        assertThrows(IllegalStateException.class, () -> slow.eval(Map.of("t", 10_000)));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    void convertsValuesToNamedTypes() {
        // The type name is trimmed before lookup, so ' Integer ' turns '12' into 12.
        assertEquals(12, OpenApiScript.eval("convertValue('12', ' Integer ')"));
        assertEquals(new java.util.Date(0), OpenApiScript.eval("convertValue(0, 'Date')"));
        // Each element is converted on its own, so the string '1' and the number 2 both become
        // Long.
        assertArrayEquals(new Long[] {1L, 2L}, (Long[]) OpenApiScript.eval("convertValue(['1', 2], 'Long[]')"));
        assertEquals(Map.of("a", List.of(1L, 2L)), OpenApiScript.eval("convertValue({a: ['1', 2]}, 'Map<String, List<Long>>')"));
        assertEquals(java.util.UUID.fromString("6f1c1d6e-0a4e-4b8e-9a53-2c1f7d0e5b11"),
                OpenApiScript.eval("convertValue('6f1c1d6e-0a4e-4b8e-9a53-2c1f7d0e5b11', 'java.util.UUID')"));
        // A null value comes back as null even with an empty type name. The loop below refuses
        // that same name for the value 1.
        assertEquals(null, OpenApiScript.eval("convertValue(null, '')"));
        for (String bad : new String[] {"''", "'Map<String'"}) {
            OpenApiException e = assertThrows(OpenApiException.class, () -> OpenApiScript.eval("convertValue(1, " + bad + ")"));
            assertEquals(ApiErrorCode.Data_Invalid, e.getApiErrorCode());
        }
    }

    @Test
    void nullScriptPassesTheValueThrough() {
        Map<String, Object> data = new HashMap<>(Map.of("k", 1));
        // With no script, the value returns as the same object, with none of the JSON conversion a
        // script's variable gets.
        assertSame(data, OpenApiScript.eval(null, "$data", data));
    }

    @Test
    void toolkitFunctionsReachDatabaseRecordsJsonAndErrors() {
        // dbUpdate takes a route name, SQL and a parameter list, and returns the changed-row
        // count.
        assertEquals(1, OpenApiScript.eval("dbUpdate('basedata', 'insert into t_open_apiservice (fid, fnumber) values (?, ?)',"
                + " [7701, 'h2_api'])"));
        // A single parameter can be passed bare. Rows come back as objects keyed by column name.
        assertEquals("h2_api", OpenApiScript.eval("dbQuery('basedata', 'select fnumber from t_open_apiservice where fid = ?', 7701)[0].fnumber"));
        // A parameter can be given as a [type, value] pair to set its SQL type.
        assertEquals(1, OpenApiScript.eval("dbUpdate('basedata', 'delete from t_open_apiservice where fid = ?', [[BIGINT, 7701]])"));

        Object records = OpenApiScript.eval("serializeToMap(deserializeFromMap({number: 'n1', urlformat: '/x'}, 'openapi_apilist'),"
                + " 'openapi_apilist')");
        Map<?, ?> record = (Map<?, ?>) ((List<?>) records).get(0);
        assertEquals("n1", record.get("number"));
        assertEquals("/x", record.get("urlformat"));

        assertEquals(2, OpenApiScript.eval("parseJSON('{\"a\":[1,2]}').a.size()"));
        // With only a message, throwException uses Data_Invalid. A second argument names the
        // ApiErrorCode constant to throw instead.
        OpenApiException e = assertThrows(OpenApiException.class, () -> OpenApiScript.eval("throwException('bad qty')"));
        assertEquals(ApiErrorCode.Data_Invalid, e.getApiErrorCode());
        assertEquals(ApiErrorCode.HTTP_FORBIDDEN, assertThrows(OpenApiException.class,
                () -> OpenApiScript.eval("throwException('no', 'HTTP_FORBIDDEN')")).getApiErrorCode());
        // The result of invokeService is used as a Java collection, so the script can call
        // contains on it.
        assertEquals(true, OpenApiScript.eval("invokeService('h2app', 'CustomApiService', 'getMethodNames',"
                + " 'kd.bos.isc.util.script.core.Reference').contains('create')"));
    }
}
