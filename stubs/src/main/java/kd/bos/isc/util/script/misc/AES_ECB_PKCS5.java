// Stand-in for the integration library: script function AES_ECB_PKCS5(text, key) encrypts the text's UTF-8 bytes with AES/ECB/PKCS5Padding
// (key: its UTF-8 bytes, 16, 24 or 32 of them) and gives the Base64 of the result.
package kd.bos.isc.util.script.misc;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.script.ScriptContext;

import kd.bos.isc.util.script.core.Identifier;

public class AES_ECB_PKCS5 implements Identifier {
    @Override
    public String name() {
        return "AES_ECB_PKCS5";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args[0] == null) {
            return null;
        }
        byte[] data = args[0].toString().getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, data, args[1].toString()));
    }

    static byte[] run(int mode, byte[] data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
