/*
 * Time zone handling an operation API supports; DEFALUT is used when the API sets none.
 */
package kd.bos.openapi.common.model;

public enum OpenApiOperateTimeZoneEnum {
    DEFALUT("0");

    private final String code;

    OpenApiOperateTimeZoneEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
