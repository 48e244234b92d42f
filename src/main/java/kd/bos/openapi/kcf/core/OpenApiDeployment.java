/*
 * Gives the controller that runs an API call of a service type outside the request that made it.
 * A script API runs through the compiled script of the API found by the request's URL, with the
 * request body as the script's variables, and the script's output becomes the result's data. A
 * custom API creates its class through the app's CustomApiService and calls its method with the
 * request body's fields as arguments, matched by the parameter names the service describes and
 * converted to the parameter types; the method's result becomes the data. A service type that
 * cannot run this way gets a controller whose result is a failure naming the type.
 */
package kd.bos.openapi.kcf.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.type.TypeFactory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.base.custom.CustomApiUtil;
import kd.bos.openapi.base.custom.info.CustomApiParam;
import kd.bos.openapi.base.dataservice.OpenApiDataUtil;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.base.script.OpenApiScript;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.kcf.controller.OpenApiController;

public final class OpenApiDeployment {
    private static final String BOS_OPEN_BASE = "bos-open-base";
    private static final OpenApiController SCRIPT_CONTROLLER = OpenApiDeployment::executeScript;
    private static final OpenApiController CUSTOM_CONTROLLER = OpenApiDeployment::executeCustom;

    private OpenApiDeployment() {
    }

    public static OpenApiController getOpenApiController(ApiServiceType apiServiceType) {
        if (ApiServiceType.SCRIPT == apiServiceType) {
            return SCRIPT_CONTROLLER;
        } else if (ApiServiceType.CUSTOM == apiServiceType) {
            return CUSTOM_CONTROLLER;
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

    private static ApiServiceData<Object> executeCustom(OpenApiRequest request) {
        ApiModel apiModel = OpenApiDataUtil.getApiModelFromCache(request.getServiceApiData().getUrl());
        String appId = apiModel.getAppId();
        String methodName = apiModel.getMethodName();
        List<CustomApiParam> params = CustomApiUtil.getRequest(appId, apiModel.getClassName(), methodName);
        Object api = CustomApiUtil.getInstance(appId, apiModel.getClassName());
        Method method = Arrays.stream(api.getClass().getMethods()).filter(it -> it.getName().equals(methodName))
                .findFirst().get();
        Map<String, Object> body = request.getBody() == null ? new HashMap<>() : request.getBody();
        Type[] types = method.getGenericParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = JacksonUtil.convertValue(body.get(params.get(i).getParamName()),
                    TypeFactory.defaultInstance().constructType(types[i]));
        }
        try {
            return ApiServiceData.success(method.invoke(api, args));
        } catch (ReflectiveOperationException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            throw new OpenApiException(cause, ApiErrorCode.HTTP_INTERNAL_ERROR, cause.getMessage());
        }
    }
}
