/*
 * How an API definition came to be, as stored in its apideftype field: a standard API shipped
 * with an application, or one that a user defined. getApiDefType maps a stored code back to its
 * type and gives null for a code that names none.
 */
package kd.bos.openapi.common.constant;

public enum ApiDefType {
    STANDARD("0"),
    CUSTOM("1");

    private final String code;

    ApiDefType(String code) {
        this.code = code;
    }

    public static ApiDefType getApiDefType(String code) {
        for (ApiDefType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
