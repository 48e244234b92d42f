/*
 * Sends the alarms of one type to the receivers configured for it and logs each attempt.
 */
package kd.bos.openapi.common.spi;

import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.model.AlarmTypeEnum;
import kd.bos.openapi.common.model.OpenApiAlarmMsgResult;

public interface OpenApiAlarmService {

    List<OpenApiAlarmMsgResult> sendMsg(AlarmTypeEnum alarmTypeEnum, Map<String, String> map);
}
