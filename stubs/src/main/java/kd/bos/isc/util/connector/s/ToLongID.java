// Stand-in for the integration library: script function ToLongID(id) gives a long id from a number, a number's text,
// or an id in the text form ToEasID writes.
package kd.bos.isc.util.connector.s;

import java.nio.ByteBuffer;
import java.util.Base64;

import javax.script.ScriptContext;

import kd.bos.isc.util.script.core.Identifier;

public class ToLongID implements Identifier {
    @Override
    public String name() {
        return "ToLongID";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        return args[0] == null ? null : toLong(args[0]);
    }

    static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.matches("-?\\d+")) {
            return Long.parseLong(text);
        }
        if (text.length() < 12) {
            throw new IllegalArgumentException("not an id: " + text);
        }
        return ByteBuffer.wrap(Base64.getDecoder().decode(text.substring(0, 12))).getLong();
    }
}
