/*
 * Error functions for scripts. throwException(message[, errorCode]) stops the script with an
 * OpenApiException; errorCode names an ApiErrorCode and defaults to Data_Invalid.
 */
package kd.bos.openapi.base.script.function;

import javax.script.ScriptContext;

import kd.bos.openapi.base.script.core.BaseToolKit;
import kd.bos.openapi.base.script.core.OpenApiNativeFunction;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * 异常工具类
 */
public class ThrowToolKit extends BaseToolKit implements OpenApiNativeFunction {

    /**
     * Constructing the toolkit is what registers throwException on the shared engine.
     */
    public ThrowToolKit() {
        register(new ThrowException());
    }

    private static class ThrowException implements OpenApiNativeFunction {
        @Override
        public String name() {
            return "throwException";
        }

        @Override
        public Object call(ScriptContext scriptContext, Object[] args) {
            // The second argument must be the exact name of an ApiErrorCode constant; an unknown
            // name makes valueOf throw IllegalArgumentException instead of the OpenApiException.
            ApiErrorCode code = args.length > 1 && args[1] != null ? ApiErrorCode.valueOf(args[1].toString())
                    : ApiErrorCode.Data_Invalid;
            // The message is String.valueOf of the first argument, so a null message becomes the
            // text "null"; the function never returns normally.
            throw new OpenApiException(code, String.valueOf(args[0]));
        }
    }
}
