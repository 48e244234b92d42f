/*
 * Digests of a logged call: the data service fills the API's in/out digest templates
 * (${$data.key...} placeholders) from the request and response it logs, and leaves the digest empty
 * when a template is broken.
 */
package kd.bos.openapi.base.dataservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.base.TestHost;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks the digests stored with a logged call. Each test writes a log model carrying in and out
 * templates through the factory's data service, then reads the indigest and outdigest columns of
 * openapi_log_data, matched by the API number stored as opname. The request's query string and the
 * response JSON fill the ${$data...} placeholders. A template with an unclosed brace, or a
 * placeholder without $data, leaves the digest null.
 */
class DigestTemplateTest {

    @BeforeAll
    static void setUp() {
        // Tables are emptied once for the class, so the single-row queries find only the rows
        // written here.
        TestHost.clearTables();
        TestHost.login("h2digest", 2003);
    }

    private static DynamicObject log(String number, String inTemplate, String outTemplate) {
        OpenApiLogModel model = new OpenApiLogModel();
        model.setApiNumber(number);
        model.setLogLevel("summary");
        // The first line is the method and path; the query string on the next line supplies the
        // keys $data.billno and $data.qty.
        model.setRequest("GET /v2/h2/bill\nbillno=B7&qty=3");
        model.setResponse("{\"data\":{\"rows\":[{\"id\":11}]},\"status\":true}");
        model.setStatus(true);
        model.setTimeCost(5);
        model.setInDigestTemplate(inTemplate);
        model.setOutDigestTemplate(outTemplate);
        OpenApiDataServiceFactory.getOpenApiDataService().writeApiOperationLog("/v2/h2/bill", model);
        return QueryServiceHelper.queryOne("openapi_log_data", "indigest,outdigest", new QFilter("opname", "=", number).toArray());
    }

    @Test
    void fillsDigestsFromRequestAndResponse() {
        // Trace: ${$data.none} has no key and becomes empty, giving "bill B7 x3"; spaces inside
        // the braces are allowed, and "rows.0" indexes the array, so the id resolves to 11.
        DynamicObject row = log("h2_digest", "bill ${$data.billno} x${$data.qty}${$data.none}",
                "first ${ $data.data.rows.0.id } ok=${$data.status}");
        assertEquals("bill B7 x3", row.getString("indigest"));
        assertEquals("first 11 ok=true", row.getString("outdigest"));

        // The in template is never closed and the out template lacks the $ before data; both
        // digests are expected to be null rather than partly filled.
        DynamicObject broken = log("h2_broken", "bill ${$data.billno", "${data.status}");
        assertNull(broken.get("indigest"));
        assertNull(broken.get("outdigest"));
    }
}
