/*
 * Groups Jackson-related script functions. The constructor registers ConvertValue on this toolkit,
 * while the toolkit's own `call` returns null and `isFor` always returns false.
 */
package kd.bos.openapi.base.script.function;

import javax.script.ScriptContext;

import kd.bos.openapi.base.script.core.BaseToolKit;
import kd.bos.openapi.base.script.core.OpenApiNativeFunction;
import kd.bos.openapi.base.script.function.jackson.ConvertValue;

/**
 * Jackson 工具类
 */

public class JacksonToolKit extends BaseToolKit implements OpenApiNativeFunction {

	public JacksonToolKit() {
	    register(new ConvertValue());
	}

	@Override
	public Object call(ScriptContext scriptContext, Object[] objects) {
		return null;
	}

	@Override
	public boolean isFor(Object o) {
		return false;
	}
}
