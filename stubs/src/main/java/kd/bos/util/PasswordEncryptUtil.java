// Stand-in for the host platform: salted password hashing (hex SHA-256 of salt and password) and its check.
package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.digest.DigestUtils;

public final class PasswordEncryptUtil {
    private PasswordEncryptUtil() {
    }

    public static String getEncryptedPasswordWithSalt(String salt, String password) {
        return DigestUtils.sha256Hex(salt + ":" + password);
    }

    public static boolean checkPasswordWithSalt(String salt, String password, String encryptedPassword) {
        if (password == null || encryptedPassword == null) {
            return false;
        }
        return MessageDigest.isEqual(getEncryptedPasswordWithSalt(salt, password).getBytes(StandardCharsets.UTF_8),
                encryptedPassword.getBytes(StandardCharsets.UTF_8));
    }
}
