// Stand-in for the integration library: the variables a script runs with.
package kd.bos.isc.util.script;

import javax.script.SimpleBindings;

public class ScriptBinding extends SimpleBindings {
    /** A new, empty set of variables. */
    public static ScriptBinding getBindings() {
        return new ScriptBinding();
    }
}
