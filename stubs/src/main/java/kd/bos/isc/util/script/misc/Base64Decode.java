// Stand-in for the integration library: script function Base64Decode(text) gives the UTF-8 text of the decoded bytes.
package kd.bos.isc.util.script.misc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.script.ScriptContext;

import kd.bos.isc.util.script.core.Identifier;

public class Base64Decode implements Identifier {
    @Override
    public String name() {
        return "Base64Decode";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Object value = args[0];
        return value == null ? null : new String(Base64.getDecoder().decode(value.toString()), StandardCharsets.UTF_8);
    }
}
