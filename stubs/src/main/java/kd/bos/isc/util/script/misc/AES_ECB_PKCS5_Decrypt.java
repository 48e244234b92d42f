// Stand-in for the integration library: script function AES_ECB_PKCS5_Decrypt(base64, key), the reverse of AES_ECB_PKCS5.
package kd.bos.isc.util.script.misc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.script.ScriptContext;

import kd.bos.isc.util.script.core.Identifier;

public class AES_ECB_PKCS5_Decrypt implements Identifier {
    @Override
    public String name() {
        return "AES_ECB_PKCS5_Decrypt";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        return args[0] == null ? null : decrypt(args[0].toString(), args[1].toString());
    }

    public static String decrypt(String base64, String key) {
        byte[] data = AES_ECB_PKCS5.run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(base64), key);
        return new String(data, StandardCharsets.UTF_8);
    }
}
