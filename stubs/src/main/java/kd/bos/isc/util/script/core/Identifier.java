// Stand-in for the integration library: a named function that the script engine makes visible to every script.
package kd.bos.isc.util.script.core;

import javax.script.ScriptContext;

public interface Identifier {
    /** The name scripts call it by. */
    String name();

    /** Runs it with the script's context and the call's arguments (script values already made plain Java). */
    Object call(ScriptContext ctx, Object[] args);
}
