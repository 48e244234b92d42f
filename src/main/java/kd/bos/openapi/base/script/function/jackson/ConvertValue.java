/*
 * Script function `convertValue(value, typeName)` converts a value to a Java type named by a
 * string using Jackson. Simple names resolve straight to a Class; anything else, such as arrays,
 * generics or other names, is parsed into a JavaType by JavaTypeUtil.
 */
package kd.bos.openapi.base.script.function.jackson;

import javax.script.ScriptContext;

import kd.bos.openapi.base.script.core.OpenApiNativeFunction;
import kd.bos.openapi.base.script.function.jackson.type.JavaTypeUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;

public class ConvertValue implements OpenApiNativeFunction {
    @Override
    public Object call(ScriptContext scriptContext, Object[] args) {
        // A null value returns null before the type name is read, so `convertValue(null, "")` does
        // not throw.
        Object value = args[0];
        if (value == null) {
            // 避免空指针异常
            return null;
        }
        // `args[1]` is cast to String, so a non-string type name throws ClassCastException; an
        // empty name is rejected with Data_Invalid.
        String typeName = (String) args[1];
        if (StringUtil.isEmpty(typeName)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "typeName must not be empty.");
        }
        // The lookup trims the name, so " Integer " takes this fast path, while "List<String>"
        // returns null and falls through to the generic parser.
        Class<?> clazz = JavaTypeUtil.getBasicClassByTypeName(typeName);
        if(clazz != null){
            return JacksonUtil.convertValue(value, clazz);
        }
        return JacksonUtil.convertValue(value, JavaTypeUtil.getJavaTypeByTypeName(typeName));
    }

    @Override
    public String name() {
        return "convertValue";
    }
}
