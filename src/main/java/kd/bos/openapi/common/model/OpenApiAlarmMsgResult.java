/*
 * What sending one alarm through one configuration gave: the configuration and the message
 * center's answer.
 */
package kd.bos.openapi.common.model;

import java.util.Map;

/**
 * Plain holder: setters store their arguments as given, and unset fields read as null.
 */
public class OpenApiAlarmMsgResult {

    /**
     * Together with the number and name, identifies the alarm configuration the message went
     * through.
     */
    private Long alarmConfigId;
    private String alarmConfigNumber;
    private String alarmConfigName;
    /**
     * The answer is stored as passed, not copied, so changes through either reference show in
     * both.
     */
    private Map<String, Object> msgResult;

    public Long getAlarmConfigId() {
        return alarmConfigId;
    }

    public void setAlarmConfigId(Long alarmConfigId) {
        this.alarmConfigId = alarmConfigId;
    }

    public String getAlarmConfigNumber() {
        return alarmConfigNumber;
    }

    public void setAlarmConfigNumber(String alarmConfigNumber) {
        this.alarmConfigNumber = alarmConfigNumber;
    }

    public String getAlarmConfigName() {
        return alarmConfigName;
    }

    public void setAlarmConfigName(String alarmConfigName) {
        this.alarmConfigName = alarmConfigName;
    }

    public Map<String, Object> getMsgResult() {
        return msgResult;
    }

    public void setMsgResult(Map<String, Object> msgResult) {
        this.msgResult = msgResult;
    }
}
