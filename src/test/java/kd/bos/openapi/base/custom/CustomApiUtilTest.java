/*
 * Describes a custom API class through CustomApiUtil, which reaches the app's CustomApiService and
 * WsdlService by dispatch, and builds sample requests from stored parameter rows.
 */
package kd.bos.openapi.base.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Parameter;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.openapi.api.plugin.ApiDeserializerPlugin;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.base.TestHost;
import kd.bos.openapi.base.custom.info.CustomApiParam;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * Exercises CustomApiUtil on a local annotated class, DemoApi, whose save method takes a String, a
 * Map, a nested List and a self-referencing Order. The first test checks the sample request and
 * response JSON built from the parameter types, the response envelope, the method set, the
 * namespace, instance and class lookup, the annotation check and the plugin flags. The second test
 * checks that a Map parameter is described as one key/value entry. The third builds the stored
 * parameter rows of an openapi_apilist entry and checks the JSON template made from them,
 * including the refusal of the "Entries" type.
 */
class CustomApiUtilTest {

    /**
     * Runtime retention lets the annotation be read by reflection; the test expects DemoApi, which
     * carries it, to be reported as annotated.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface ApiController {
    }

    public static class Line {
        BigDecimal qty;
    }

    /**
     * Order refers to itself through parent, so describing it must stop at the repeated type; the
     * expected sample shows parent as an empty object.
     */
    public static class Order {
        String number;
        List<Line> lines;
        Order parent;
    }

    @ApiController
    public static class DemoApi implements ApiSerializerPlugin {
        public Order save(String name, Map<String, Integer> tags, List<List<Long>> matrix, Order order) {
            return order;
        }
    }

    private static final String APP = "demo";
    private static final String CLASS = DemoApi.class.getName();

    /**
     * Parameter.getName gives real names only when the class is compiled with parameter metadata,
     * and "arg0", "arg1"… otherwise, so the expected JSON reads the names instead of hard-coding
     * them.
     */
    private static String[] names() throws Exception {
        return Arrays.stream(DemoApi.class.getMethod("save", String.class, Map.class, List.class, Order.class)
                .getParameters()).map(Parameter::getName).toArray(String[]::new);
    }

    @Test
    void describesACustomApiClassThroughTheAppService() throws Exception {
        TestHost.login("acct_h8_custom", 1L);
        // Default values per type: a String becomes "", a BigDecimal 0, and the repeated Order
        // type {}.
        String order = "{\"number\":\"\",\"lines\":[{\"qty\":0}],\"parent\":{}}";
        String[] n = names();
        // Trace: name String gives "", tags Map<String,Integer> gives {"":0}, matrix
        // List<List<Long>> gives [[0]], and order gives the nested sample above.
        assertEquals("{\"" + n[0] + "\":\"\",\"" + n[1] + "\":{\"\":0},\"" + n[2] + "\":[[0]],\"" + n[3] + "\":" + order + "}",
                JSON.toJSONString(CustomApiUtil.getRequestObj(APP, CLASS, "save")));
        assertEquals(order, JSON.toJSONString(CustomApiUtil.getResponseObj(APP, CLASS, "save")));
        // The response description wraps the method's return value in the fields status,
        // errorCode, message and data, in that order.
        assertEquals(List.of("status", "errorCode", "message", "data"),
                CustomApiUtil.getCustomApiInfo(APP, CLASS, "save").getResponse().stream().map(CustomApiParam::getParamName).toList());
        assertEquals(Set.of("save"), CustomApiUtil.getMethodNames(APP, CLASS));
        assertEquals("http://custom.base.openapi.bos.kd/", CustomApiUtil.getNameSpace(APP, CLASS));
        assertTrue(CustomApiUtil.<Object>getInstance(APP, CLASS) instanceof DemoApi);
        assertSame(DemoApi.class, CustomApiUtil.getClass(APP, CLASS));
        assertTrue(CustomApiUtil.isHasApiControllerAnnotation(APP, CLASS));
        assertEquals(Map.of(ApiSerializerPlugin.class, true, ApiDeserializerPlugin.class, false),
                CustomApiUtil.getApiPluginResult(APP, "save", CLASS));
        // An empty app id is expected to be refused with Data_Invalid rather than looked up.
        assertEquals(ApiErrorCode.Data_Invalid, assertThrows(OpenApiException.class,
                () -> CustomApiUtil.getRequest("", CLASS, "save")).getApiErrorCode());
    }

    @Test
    void aMapParameterBecomesOneEntry() {
        // Index 1 is the tags parameter, the Map<String,Integer>.
        CustomApiParam tags = CustomApiUtil.getRequest(APP, CLASS, "save").get(1);
        assertTrue(tags.isMap());
        assertEquals(List.of(CustomApiUtil.MAP_KEY, CustomApiUtil.MAP_VALUE),
                tags.getChildList().stream().map(CustomApiParam::getParamName).toList());
        // The key child gives the empty-string key and the value child gives 0, the same {"":0}
        // that appears in the sample request.
        assertEquals(Map.of("", 0), CustomApiUtil.toMap(tags.getChildList()));
    }

    /**
     * Each array is id, parent id, name, type, example text and multi-value flag; a parent id of 0
     * marks a top-level parameter.
     */
    private static DynamicObjectCollection rows(Object[]... rows) {
        DynamicObject api = new DynamicObject(EntityMetadataCache.getDataEntityType("openapi_apilist"));
        DynamicObjectCollection body = api.getDynamicObjectCollection("bodyentryentity");
        for (Object[] r : rows) {
            DynamicObject row = body.addNew();
            row.set("id", r[0]);
            row.set("pid", r[1]);
            row.set("paramname", r[2]);
            row.set("paramtype", r[3]);
            // The example is stored as a LocaleString, so a null example passes through as a
            // LocaleString holding null.
            row.set("example", new LocaleString((String) r[4]));
            row.set("is_req_mul_value", r[5]);
        }
        return body;
    }

    @Test
    void storedRowsGiveATemplateAndAnUnsupportedTypeIsRefused() {
        TestHost.login("acct_h8_custom", 1L);
        // Rows 2 and 3 hang under row 1 ("head"), and row 4 is a second top-level parameter.
        DynamicObjectCollection body = rows(new Object[]{1L, 0L, "head", "Struct", null, false},
                new Object[]{2L, 1L, "qty", "Integer", "5", true}, new Object[]{3L, 1L, "due", "Date", "not a date", false},
                new Object[]{4L, 0L, "note", "String", "\"hi\"", false});
        // Trace: qty is an Integer with example "5" and the multi-value flag set, so it becomes
        // [5]; due is a Date whose unparsable example gives ""; note's example "\"hi\"" is read as
        // JSON, so it becomes "hi".
        assertEquals("{\"head\":{\"qty\":[5],\"due\":\"\"},\"note\":\"hi\"}",
                JSON.toJSONString(CustomApiUtil.getCustomParams("bodyentryentity", body)));
        // A single row of type "Entries" is expected to be refused with HTTP_NOT_ACCEPTABLE
        // instead of being turned into a template.
        assertEquals(ApiErrorCode.HTTP_NOT_ACCEPTABLE, assertThrows(OpenApiException.class, () -> CustomApiUtil
                .getCustomParams("bodyentryentity", rows(new Object[]{1L, 0L, "list", "Entries", "[]", false}))).getApiErrorCode());
    }
}
