/*
 * Product lines that OpenAPI runs in, told apart by code.
 */
package kd.bos.openapi.base.util;

public enum ProductLineEnum {

    XING_HAN("XH"),
    XING_KONG("XK");

    private final String code;

    ProductLineEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
