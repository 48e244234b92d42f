// Stand-in for the integration library: script function ToEasID(id[, type]) writes a long id in the text form another
// system keeps ids in: the Base64 of the id's 8 big-endian bytes (12 characters), followed by the type code when given.
// ToLongID reads it back.
package kd.bos.isc.util.connector.s;

import java.nio.ByteBuffer;
import java.util.Base64;

import javax.script.ScriptContext;

import kd.bos.isc.util.script.core.Identifier;

public class ToEasID implements Identifier {
    @Override
    public String name() {
        return "ToEasID";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args[0] == null) {
            return null;
        }
        long id = ToLongID.toLong(args[0]);
        String type = args.length > 1 && args[1] != null ? args[1].toString() : "";
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(8).putLong(id).array()) + type;
    }
}
