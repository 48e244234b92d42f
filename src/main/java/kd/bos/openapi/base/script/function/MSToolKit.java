/*
 * Micro-service functions for scripts. invokeService(appId, serviceName, methodName, args...)
 * calls a service of an app through DispatchApiServiceHelper, as the open API's own custom-API
 * code does, and gives its result.
 */
package kd.bos.openapi.base.script.function;

import java.util.Arrays;

import javax.script.ScriptContext;

import kd.bos.openapi.base.script.core.BaseToolKit;
import kd.bos.openapi.base.script.core.OpenApiNativeFunction;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;

/**
 * 微服务工具类
 */
public class MSToolKit extends BaseToolKit implements OpenApiNativeFunction {

    public MSToolKit() {
        register(new InvokeService());
    }

    private static class InvokeService implements OpenApiNativeFunction {
        @Override
        public String name() {
            return "invokeService";
        }

        @Override
        public Object call(ScriptContext scriptContext, Object[] args) {
            return DispatchApiServiceHelper.invokeApiService((String) args[0], (String) args[1], (String) args[2],
                    Arrays.copyOfRange(args, 3, args.length));
        }
    }
}
