/*
 * Gives the controller that runs an API call of a service type outside the request that made it.
 * A script API runs through the compiled script of the API found by the request's URL, with the
 * request body as the script's variables, and the script's output becomes the result's data. A
 * service type that cannot run this way gets a controller whose result is a failure naming the
 * type.
 */
package kd.bos.openapi.kcf.core;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.base.dataservice.OpenApiDataUtil;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.base.script.OpenApiScript;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.kcf.controller.OpenApiController;

public final class OpenApiDeployment {
    private static final String BOS_OPEN_BASE = "bos-open-base";
    private static final OpenApiController SCRIPT_CONTROLLER = OpenApiDeployment::executeScript;

    private OpenApiDeployment() {
    }

    public static OpenApiController getOpenApiController(ApiServiceType apiServiceType) {
        if (ApiServiceType.SCRIPT == apiServiceType) {
            return SCRIPT_CONTROLLER;
        }
        return request -> ApiServiceData.fail(String.format(ResManager.loadKDString(
                "API类型%s不支持异步执行。", "OpenApiDeployment_0", BOS_OPEN_BASE), apiServiceType));
    }

    private static ApiServiceData<Object> executeScript(OpenApiRequest request) {
        String url = request.getServiceApiData().getUrl();
        ApiModel apiModel = OpenApiDataUtil.getApiModelFromCache(url);
        OpenApiScript script = apiModel.getApiScript();
        if (script == null) {
            return ApiServiceData.fail(String.format(ResManager.loadKDString(
                    "API %s没有脚本。", "OpenApiDeployment_1", BOS_OPEN_BASE), url));
        }
        Map<String, Object> params = request.getBody() == null ? new HashMap<>() : new HashMap<>(request.getBody());
        return ApiServiceData.success(script.eval(params));
    }
}
