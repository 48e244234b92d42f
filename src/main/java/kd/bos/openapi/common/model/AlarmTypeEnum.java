/*
 * Alarm types that an openapi_alarmconfig and an openapi_alarmlog row name by code. The order of
 * the constants matches DefaultAlarmMsgEnum, which supplies each type's default message.
 */
package kd.bos.openapi.common.model;

import java.util.ArrayList;
import java.util.List;

public enum AlarmTypeEnum {

    /** 慢接口预警 */
    SLOWINTERFACE("1");

    private final String code;

    AlarmTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static List<String> getAllCodes() {
        List<String> codes = new ArrayList<>();
        for (AlarmTypeEnum type : values()) {
            codes.add(type.code);
        }
        return codes;
    }
}
