// Stand-in for the integration library: a script engine that hands script text to Nashorn (javax.script).
// Names and functions registered on it are visible to every script it compiled, run in a fresh
// Nashorn global each time; script objects and arrays come back as Java maps and lists.
package kd.bos.isc.util.script;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.NashornScriptEngine;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import kd.bos.isc.util.script.core.Identifier;
import kd.bos.isc.util.script.parser.Program;

public class LifeScriptEngine {
    private final NashornScriptEngine nashorn;
    private final Map<String, Object> names = new ConcurrentHashMap<>();

    public LifeScriptEngine(NashornScriptEngine nashorn) {
        this.nashorn = nashorn;
    }

    public void register(Identifier function) {
        names.put(function.name(), function);
    }

    public void register(String name, Object value) {
        names.put(name, value);
    }

    public Program compile(String text) {
        return compile(text, null);
    }

    /** A syntax error throws IllegalArgumentException; a null text is an empty script. */
    public Program compile(String text, Map<String, Object> context) {
        String source = text == null ? "" : text;
        try {
            CompiledScript compiled = nashorn.compile(source);
            return new Program(this, source, compiled, context);
        } catch (ScriptException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** A fresh global scope holding every registered name; functions run with the given context. */
    public Bindings createBindings(ScriptContext ctx) {
        Bindings scope = nashorn.createBindings();
        for (Map.Entry<String, Object> e : names.entrySet()) {
            Object value = e.getValue();
            scope.put(e.getKey(), value instanceof Identifier ? new FunctionObject((Identifier) value, ctx) : value);
        }
        return scope;
    }

    /** Script values as plain Java: objects as maps, arrays as lists, dates as Date, whole numbers as Integer/Long. */
    public static Object toJava(Object value) {
        if (ScriptObjectMirror.isUndefined(value)) {
            return null;
        }
        if (value instanceof ScriptObjectMirror) {
            ScriptObjectMirror mirror = (ScriptObjectMirror) value;
            if (mirror.isArray()) {
                List<Object> list = new ArrayList<>(mirror.size());
                for (Object item : mirror.values()) {
                    list.add(toJava(item));
                }
                return list;
            }
            if ("Date".equals(mirror.getClassName())) {
                return new Date(((Number) mirror.callMember("getTime")).longValue());
            }
            if (mirror.isFunction()) {
                return mirror;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : mirror.entrySet()) {
                map.put(e.getKey(), toJava(e.getValue()));
            }
            return map;
        }
        if (value instanceof Double) {
            double d = (Double) value;
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.007199254740992E15) {
                long l = (long) d;
                return l == (int) l ? (Object) (int) l : (Object) l;
            }
        }
        if (value instanceof CharSequence && !(value instanceof String)) {
            return value.toString();
        }
        return value;
    }

    private static final class FunctionObject extends AbstractJSObject {
        private final Identifier function;
        private final ScriptContext ctx;

        FunctionObject(Identifier function, ScriptContext ctx) {
            this.function = function;
            this.ctx = ctx;
        }

        @Override
        public boolean isFunction() {
            return true;
        }

        @Override
        public Object call(Object thiz, Object... args) {
            Object[] plain = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                plain[i] = toJava(args[i]);
            }
            return function.call(ctx, plain);
        }
    }
}
