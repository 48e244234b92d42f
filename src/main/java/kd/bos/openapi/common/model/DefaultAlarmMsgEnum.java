/*
 * Default title and message of each alarm type, logged when the type has no alarm configuration.
 * The constants follow the order of AlarmTypeEnum; #{key} placeholders are filled from the values
 * the alarm is raised with.
 */
package kd.bos.openapi.common.model;

import kd.bos.dataentity.resource.ResManager;

public enum DefaultAlarmMsgEnum {

    SLOWINTERFACE("慢接口预警", "DefaultAlarmMsg_1",
        "数据中心#{accountName}在#{requestTime}有#{count}个慢接口：#{requestUrl}", "DefaultAlarmMsg_2");

    private final String title;
    private final String titleKey;
    private final String msg;
    private final String msgKey;

    DefaultAlarmMsgEnum(String title, String titleKey, String msg, String msgKey) {
        this.title = title;
        this.titleKey = titleKey;
        this.msg = msg;
        this.msgKey = msgKey;
    }

    public String getTitle() {
        return ResManager.loadKDString(title, titleKey, "bos-open-common");
    }

    public String getMsg() {
        return ResManager.loadKDString(msg, msgKey, "bos-open-common");
    }
}
