// Stand-in for the integration library: decrypts a stored secret, the Base64 of its AES/ECB/PKCS5Padding cipher text
// (as the script function AES_ECB_PKCS5 writes it) under the key in setting "isc.cipher.key"; without that setting it throws.
package kd.bos.isc.util.misc;

import kd.bos.isc.util.script.misc.AES_ECB_PKCS5_Decrypt;
import kd.bos.util.ConfigurationUtil;

public final class Cipher {
    private static final String KEY_SETTING = "isc.cipher.key";

    private Cipher() {
    }

    public static String decrypt(String text) {
        String key = ConfigurationUtil.getString(KEY_SETTING);
        if (key == null) {
            throw new IllegalStateException("setting " + KEY_SETTING + " is not set");
        }
        return AES_ECB_PKCS5_Decrypt.decrypt(text, key);
    }
}
