/*
 * A script function of the open API: a named function that OpenApiScript registers on its shared
 * script engine, so every script can call it by name with plain Java arguments.
 */
package kd.bos.openapi.base.script.core;

import kd.bos.isc.util.script.core.Identifier;

public interface OpenApiNativeFunction extends Identifier {

    /**
     * Whether the function is meant for the given value; none is unless it says so.
     */
    default boolean isFor(Object o) {
        return false;
    }
}
