/*
 * Writes open API objects (results, records, statistics) as JSON text through the shared mapper.
 */
package kd.bos.openapi.common.util;

public class OpenJsonUtil {

    private OpenJsonUtil() {
    }

    public static String toJson(Object value) {
        return JacksonUtil.writeValueAsString(value);
    }
}
