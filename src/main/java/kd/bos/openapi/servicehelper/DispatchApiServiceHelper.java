/*
 * Calls a service of an app by the service's simple name and a method name, as the platform's
 * dispatch does: the method of the app's implementation with that name and that many parameters
 * runs with the given arguments, and an error it throws reaches the caller unchanged. The
 * implementations are created here, one each, and every app shares them.
 */
package kd.bos.openapi.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.api.CustomApiService;
import kd.bos.openapi.api.WsdlService;
import kd.bos.openapi.base.custom.CustomApiServiceImpl;
import kd.bos.openapi.base.custom.WsdlServiceImpl;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

public class DispatchApiServiceHelper {

    private static final Map<String, Object> SERVICES = new HashMap<>(4);

    static {
        SERVICES.put(CustomApiService.class.getSimpleName(), new CustomApiServiceImpl());
        SERVICES.put(WsdlService.class.getSimpleName(), new WsdlServiceImpl());
    }

    private DispatchApiServiceHelper() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeApiService(String appId, String serviceName, String methodName, Object... args) {
        Object service = SERVICES.get(serviceName);
        if (service != null) {
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    try {
                        return (T) method.invoke(service, args);
                    } catch (InvocationTargetException e) {
                        if (e.getCause() instanceof RuntimeException) {
                            throw (RuntimeException) e.getCause();
                        }
                        throw new OpenApiException(e.getCause(), ApiErrorCode.HTTP_INTERNAL_ERROR, e.getCause().getMessage());
                    } catch (IllegalAccessException e) {
                        throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, e.getMessage());
                    }
                }
            }
        }
        throw new OpenApiException(ApiErrorCode.HTTP_NOT_FOUND, ResManager.loadKDString("应用 %1$s 没有服务 %2$s.%3$s。",
                "DispatchApiServiceHelper_0", "bos-open-base"), appId, serviceName, methodName);
    }
}
