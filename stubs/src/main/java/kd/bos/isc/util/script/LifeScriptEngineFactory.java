// Stand-in for the integration library: creates script engines (each over its own Nashorn engine).
package kd.bos.isc.util.script;

import org.openjdk.nashorn.api.scripting.NashornScriptEngine;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

public class LifeScriptEngineFactory {
    public LifeScriptEngine getScriptEngine() {
        return new LifeScriptEngine((NashornScriptEngine) new NashornScriptEngineFactory().getScriptEngine());
    }
}
