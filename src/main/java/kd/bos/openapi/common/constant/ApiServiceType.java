/*
 * Service types of an API definition, as stored in its apiservicetype field: an entity operation,
 * a custom service class, a script, or a custom servlet. get maps a stored code back to its type
 * and gives null for a code that names none.
 */
package kd.bos.openapi.common.constant;

public enum ApiServiceType {
    OPERATION(1),
    CUSTOM(2),
    SCRIPT(3),
    CUSTSERVLET(4);

    private final int code;

    ApiServiceType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ApiServiceType get(int code) {
        for (ApiServiceType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
