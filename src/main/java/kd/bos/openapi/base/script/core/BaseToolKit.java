/*
 * Base of the script toolkits. A toolkit is a named group of script functions: each function it
 * registers (in its constructor) goes onto OpenApiScript's shared engine under the function's own
 * name, so scripts call it directly. The toolkit's own name is its simple class name, and calling
 * the toolkit itself gives null.
 */
package kd.bos.openapi.base.script.core;

import javax.script.ScriptContext;

import kd.bos.openapi.base.script.OpenApiScript;

public abstract class BaseToolKit {

    protected void register(OpenApiNativeFunction function) {
        OpenApiScript.register(function);
    }

    public String name() {
        return getClass().getSimpleName();
    }

    public Object call(ScriptContext scriptContext, Object[] args) {
        return null;
    }
}
