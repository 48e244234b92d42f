/*
 * Names of the algorithms OpenAPI signs with.
 */
package kd.bos.openapi.common.util;

public class EncryptUtil {

    public static final String HMAC_SHA_256 = "HmacSHA256";

    private EncryptUtil() {
    }
}
