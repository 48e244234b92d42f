/*
 * HTTP methods an API accepts. The stored code of a method is its ordinal ("0" for GET, "1" for
 * POST), so fromCode and a comparison with ordinal() read the same field alike. fromCode gives
 * null for a code that names no method.
 */
package kd.bos.openapi.common.constant;

public enum HttpMethod {
    GET,
    POST;

    public static HttpMethod fromCode(String code) {
        for (HttpMethod method : values()) {
            if (String.valueOf(method.ordinal()).equals(code)) {
                return method;
            }
        }
        return null;
    }
}
