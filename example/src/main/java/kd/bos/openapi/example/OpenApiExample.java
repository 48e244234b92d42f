/*
 * The start. Plays the host's part for one API call: sets the request context of a call made by a
 * third-party app, saves a sample app, API and third-party app through the ORM, then calls the data
 * service as the platform does on every request: resolve the API from a concrete URL, check the
 * app's access, and log the call. It prints what each step answers.
 */
package kd.bos.openapi.example;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Every call in main runs in one fixed order: context, then saves, then resolve, check and log,
 * and each step uses what the one before it produced.
 */
public class OpenApiExample {

    public static void main(String[] args) {
        // The context is filled and restored before any service helper is called, so every later
        // save, lookup and log step runs with this account, tenant and user in place.
        RequestContext ctx = RequestContext.create(true);
        ctx.setAccountId("100001");
        ctx.setTenantId("demo");
        ctx.setUserId("1001");
        ctx.setUserName("demo user");
        ctx.setLoginIP("127.0.0.1");
        RequestContextCreator.restoreForMQ(ctx);

        // The app is saved first because the API's appid field below points at this saved object.
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_bizapp");
        app.set("number", "demo_app");
        app.set("name", "Demo app");
        SaveServiceHelper.save(new DynamicObject[] {app});
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("openapi_apilist");
        api.set("number", "demo_order_query");
        api.set("name", "Query an order");
        // The template holds the path variable {id}; the concrete URL "/v2/demo/order/123" used in
        // step 1 has to match it for the API to be found.
        api.set("urlformat", "/v2/demo/order/{id}");
        api.set("version", "2");
        api.set("enable", "1");
        api.set("appid", app);
        api.set("apiservicetype", 1);
        api.set("httpmethod", "0");
        api.set("operation", "query");
        api.set("loglevel", "detail");
        SaveServiceHelper.save(new DynamicObject[] {api});
        DynamicObject thirdApp = BusinessDataServiceHelper.newDynamicObject("third_app");
        thirdApp.set("number", "demo_client");
        thirdApp.set("enable", "1");
        // The API is granted to the third-party app by a row of its entry list, which is what the
        // access check in step 2 looks for.
        thirdApp.getDynamicObjectCollection("entryentity").addNew().set("apiservice", api);
        SaveServiceHelper.save(new DynamicObject[] {thirdApp});
        // The third-party app only has a primary key after its save, so the calling app is named
        // in the context here, after the save and before the data service is used.
        ctx.setApi3rdAppId(thirdApp.getPkValue().toString());

        OpenApiDataService service = OpenApiDataServiceFactory.getOpenApiDataService();
        String url = "/v2/demo/order/123";
        // The concrete URL, not the template, is passed in; the printed line then shows the API
        // number, app and log level that resolution produced.
        OpenApiData data = service.getOpenApiData(url);
        System.out.println("1. " + url + " resolves to API " + data.getApiNumber() + " (template "
                + data.getApiUriModel().getApiUri() + ", app " + data.getAppId() + ", log level " + data.getLogLevel() + ")");

        // Access is granted when this call returns without an exception; step 2's line is printed
        // only in that case.
        service.checkThirdACL(data.getUrl(), null, data);
        System.out.println("2. third-party app demo_client may call " + data.getUrl());

        OpenApiLogModel logModel = new OpenApiLogModel();
        // The log fields are copied from the resolved data, so the log row names the same API, app
        // and log level that step 1 found.
        logModel.setApiId(data.getApiId());
        logModel.setApiNumber(data.getApiNumber());
        logModel.setAppId(data.getAppId());
        logModel.setLogLevel(data.getLogLevel());
        logModel.setRequest("{\"id\":\"123\",\"accessToken\":\"secret-token\"}");
        logModel.setResponse("{\"status\":true}");
        logModel.setStatus(true);
        logModel.setHttpStatus(200);
        logModel.setTimeCost(42);
        service.writeApiOperationLog(url, logModel);
        // With no filter, queryOne reads a single row of openapi_log_data; the printout shows what
        // writeApiOperationLog stored for this call.
        DynamicObject row = QueryServiceHelper.queryOne("openapi_log_data", "opname,opdesc,thirdappname,request", null);
        System.out.println("3. logged " + row.getString("opname") + " " + row.getString("opdesc") + " by "
                + row.getString("thirdappname") + ", request " + row.getString("request"));
    }
}
