// Stand-in for the integration library: script function Base64Encode(text) gives the Base64 of the text's UTF-8 bytes (or of a byte array).
package kd.bos.isc.util.script.misc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.script.ScriptContext;

import kd.bos.isc.util.script.core.Identifier;

public class Base64Encode implements Identifier {
    @Override
    public String name() {
        return "Base64Encode";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Object value = args[0];
        if (value == null) {
            return null;
        }
        byte[] bytes = value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(bytes);
    }
}
