// Stand-in for the integration library: one compiled script. Each run gets a fresh scope with the
// engine's registered names, the compile context (a Reference there reads the run's variable of
// that name) and the run's variables; with a time-out (ms) above 0 it runs on a worker thread.
package kd.bos.isc.util.script.parser;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.openjdk.nashorn.api.scripting.NashornException;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.isc.util.script.LifeScriptEngine;
import kd.bos.isc.util.script.core.Reference;

public class Program {
    private final LifeScriptEngine engine;
    private final String text;
    private final CompiledScript compiled;
    private final Map<String, Object> context;
    private volatile int timeout;

    public Program(LifeScriptEngine engine, String text, CompiledScript compiled, Map<String, Object> context) {
        this.engine = engine;
        this.text = text;
        this.compiled = compiled;
        this.context = context;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Object eval(ScriptContext ctx) {
        int limit = timeout;
        if (limit <= 0) {
            return run(ctx);
        }
        RequestContext requestContext = RequestContext.get();
        FutureTask<Object> task = new FutureTask<>(() -> {
            RequestContextCreator.restoreForMQ(requestContext);
            return run(ctx);
        });
        Thread worker = new Thread(task, "script-eval");
        worker.setDaemon(true);
        worker.start();
        try {
            return task.get(limit, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            worker.interrupt();
            throw new IllegalStateException("script timed out after " + limit + " ms");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (InterruptedException e) {
            worker.interrupt();
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private Object run(ScriptContext ctx) {
        Bindings scope = engine.createBindings(ctx);
        if (context != null) {
            for (Map.Entry<String, Object> e : context.entrySet()) {
                Object value = e.getValue();
                scope.put(e.getKey(), value instanceof Reference ? ctx.getAttribute(((Reference) value).getName()) : value);
            }
        }
        Bindings vars = ctx.getBindings(ScriptContext.ENGINE_SCOPE);
        if (vars != null) {
            scope.putAll(vars);
        }
        SimpleScriptContext scriptContext = new SimpleScriptContext();
        scriptContext.setBindings(scope, ScriptContext.ENGINE_SCOPE);
        try {
            return LifeScriptEngine.toJava(compiled.eval(scriptContext));
        } catch (ScriptException e) {
            // A Java exception thrown by a script (or passed through it) is thrown as it is.
            Throwable cause = e.getCause();
            if (cause instanceof NashornException && ((NashornException) cause).getEcmaError() instanceof RuntimeException) {
                throw (RuntimeException) ((NashornException) cause).getEcmaError();
            }
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The script's text. */
    @Override
    public String toString() {
        return text;
    }
}
