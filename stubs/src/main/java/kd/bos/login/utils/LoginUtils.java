// Stand-in for the host platform: sign-in helpers; the salt of an id is the id left-padded with zeros to 19 digits.
package kd.bos.login.utils;

public final class LoginUtils {
    private LoginUtils() {
    }

    public static String getCorrectUserIDSalt(String userId) {
        StringBuilder salt = new StringBuilder(userId == null ? "" : userId.trim());
        while (salt.length() < 19) {
            salt.insert(0, '0');
        }
        return salt.toString();
    }
}
