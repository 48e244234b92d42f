// Stand-in for the host platform: its reversible encoding of stored secrets. Plain own code: the
// text's UTF-8 bytes in Base64; null stays null.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Encrypters {
    private Encrypters() {
    }

    public static String encode(String text) {
        return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
