/*
 * Previews an API's request and response from its body and response parameter rows.
 */
package kd.bos.openapi.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.api.client.HttpMethod;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.openapi.base.TestHost;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.xdb.util.Pair;

class OpenApiDataPreviewUtilTest {

    /**
     * The util takes the method as an int, so ordinals are passed.
     */
    private static final int POST = HttpMethod.POST.ordinal();
    private static final int GET = HttpMethod.GET.ordinal();

    @BeforeEach
    void login() {
        TestHost.login("acct_h8_preview", 1L);
    }

    /** Rows of id, pid, name, type, property and example; response rows use the resp fields. */
    private static DynamicObjectCollection rows(String entryKey, Object[]... rows) {
        // Body entries and response entries use different field names, chosen here by the entry
        // key.
        boolean body = "bodyentryentity".equals(entryKey);
        // The collection belongs to a new openapi_apilist object, the way the rows would sit on a
        // loaded API.
        DynamicObject api = new DynamicObject(EntityMetadataCache.getDataEntityType("openapi_apilist"));
        DynamicObjectCollection entries = api.getDynamicObjectCollection(entryKey);
        for (Object[] r : rows) {
            DynamicObject row = entries.addNew();
            row.set("id", r[0]);
            row.set("pid", r[1]);
            row.set(body ? "paramname" : "respparamname", r[2]);
            row.set(body ? "paramtype" : "respparamtype", r[3]);
            row.set(body ? "objpropname" : "respobjpropname", r[4]);
            // Examples are JSON literals: "\"A-1\"" yields the string A-1 and "2" the number 2. A
            // null example is still wrapped in a LocaleString.
            row.set(body ? "example" : "respexample", new LocaleString((String) r[5]));
            // Level is 1 for a top row (pid 0) and 2 for any child, however deep. pid must be a
            // Long, or the cast fails.
            row.set(body ? "body_level" : "resp_level", (Long) r[1] == 0L ? 1 : 2);
        }
        return entries;
    }

    private static DynamicObjectCollection saveBody() {
        // A save body: number at the top, and an entry list whose qty child has the property path
        // entry.qty.
        return rows("bodyentryentity", new Object[]{1L, 0L, "number", "String", "number", "\"A-1\""},
                new Object[]{2L, 0L, "entry", "Entries", "entry", null},
                new Object[]{3L, 2L, "qty", "Integer", "entry.qty", "2"});
    }

    @Test
    void previewsRequestsAndResponses() {
        // A POST save wraps the fields in data, and the Entries row becomes a list of objects. The
        // second value is false here.
        Pair<Map<String, Object>, Boolean> save = OpenApiDataPreviewUtil.getDataPair("入参", "bodyentryentity", saveBody(), "save", POST);
        assertEquals("{\"data\":{\"number\":\"A-1\",\"entry\":[{\"qty\":2}]}}", JSON.toJSONString(save.getKey()));
        assertEquals(Boolean.FALSE, save.getValue());
        // batchSave turns data itself into a list holding that object.
        assertEquals(List.of(Map.of("number", "A-1", "entry", List.of(Map.of("qty", 2)))),
                OpenApiDataPreviewUtil.getDataPair("入参", "bodyentryentity", saveBody(), "batchSave", POST).getKey().get("data"));

        // A GET query adds pageSize 10 and pageNo 1 after data, and the second value becomes true.
        Pair<Map<String, Object>, Boolean> query = OpenApiDataPreviewUtil.getDataPair("入参", "bodyentryentity",
                rows("bodyentryentity", new Object[]{1L, 0L, "number", "String", "number", "\"A-1\""}), "query", GET);
        assertEquals("{\"data\":{\"number\":\"A-1\"},\"pageSize\":10,\"pageNo\":1}", JSON.toJSONString(query.getKey()));
        assertEquals(Boolean.TRUE, query.getValue());

        // Response rows: data as Entries, rows beneath it, and name beneath rows.
        Map<String, Object> resp = OpenApiDataPreviewUtil.getDataPair("出参", "respentryentity",
                rows("respentryentity", new Object[]{1L, 0L, "data", "Entries", "data", null},
                        new Object[]{2L, 1L, "rows", "Entries", "data.rows", null},
                        new Object[]{3L, 2L, "name", "String", "data.rows.name", "\"x\""}), "query", GET).getKey();
        // The response preview is wrapped with status true and an empty message.
        assertEquals(Boolean.TRUE, resp.get("status"));
        assertEquals("", resp.get("message"));
        // data comes back as a map, not a list, and holds the rows list along with the same paging
        // values, pageNo 1 and pageSize 10.
        Map<?, ?> data = (Map<?, ?>) resp.get("data");
        assertEquals(List.of(Map.of("name", "x")), data.get("rows"));
        assertEquals(1, data.get("pageNo"));
        assertEquals(10, data.get("pageSize"));
    }

    @Test
    void refusesRepeatedNamesAndPagingNamesOfGetQueries() {
        // Two top-level rows named number are refused as Data_Invalid even though their properties
        // differ.
        OpenApiException e = assertThrows(OpenApiException.class, () -> OpenApiDataPreviewUtil.checkBeforeSaveOrPreview(
                "入参", "bodyentryentity", rows("bodyentryentity", new Object[]{1L, 0L, "number", "String", "a", "1"},
                        new Object[]{2L, 0L, "number", "String", "b", "2"})));
        assertEquals(ApiErrorCode.Data_Invalid, e.getApiErrorCode());
        // A GET query may not declare its own pageNo, which clashes with the paging the preview
        // adds, and is refused as HTTP_BAD_REQUEST.
        e = assertThrows(OpenApiException.class, () -> OpenApiDataPreviewUtil.getDataPair("入参", "bodyentryentity",
                rows("bodyentryentity", new Object[]{1L, 0L, "pageNo", "Integer", "pageNo", "1"}), "query", GET));
        assertEquals(ApiErrorCode.HTTP_BAD_REQUEST, e.getApiErrorCode());
    }
}
