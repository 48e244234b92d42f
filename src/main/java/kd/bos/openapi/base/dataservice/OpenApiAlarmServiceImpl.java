/*
 * Sends alarm notifications through the message center for one alarm type and records every
 * attempt in openapi_alarmlog. sendMsg loads the enabled configurations for the type; for each
 * message type of each configuration, checkIsRepeatMsgSendByInterval decides whether a log already
 * lies inside the configured window. If none does, a message is filled from the configuration's
 * title and template, with #{key} placeholders taken from the caller's map, then sent and logged.
 * With no configuration, a default log from DefaultAlarmMsgEnum is written, at most once per
 * default window. The log is both history and throttle, so it must follow every send attempt.
 */
package kd.bos.openapi.base.dataservice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.AlarmTypeEnum;
import kd.bos.openapi.common.model.DefaultAlarmMsgEnum;
import kd.bos.openapi.common.model.OpenApiAlarmMsgResult;
import kd.bos.openapi.common.spi.OpenApiAlarmService;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;

public class OpenApiAlarmServiceImpl implements OpenApiAlarmService {

    /**
     * Used as the message tag, source and nest app id of every alarm message.
     */
    private static final String OPEN = "OPEN";

    /**
     * Window in minutes applied when an alarm type has no configuration.
     */
    private static final int DEFAULT_ALARMTIME_INTERVAL = 30;

    @Override
    public List<OpenApiAlarmMsgResult> sendMsg(AlarmTypeEnum alarmTypeEnum, Map<String, String> map) {
        List<OpenApiAlarmMsgResult> resList = new ArrayList<>(3);
        DynamicObject[] allAlarmConfig = getAllAlarmConfig(alarmTypeEnum);
        // With no enabled configuration nothing is sent; the repeat check then uses config id 0
        // and the 30-minute default window, and the default log is written only when it finds no
        // recent one.
        if(allAlarmConfig==null || allAlarmConfig.length <= 0){
            if (!checkIsRepeatMsgSendByInterval(alarmTypeEnum, 0L, null)) {
                //第一次写入
                writeAlarmLog(alarmTypeEnum, null, null, null, map, null);
            }
            return resList;
        }
        for (DynamicObject alarmConfig : allAlarmConfig) {
            MulBasedataDynamicObjectCollection msgtypes = (MulBasedataDynamicObjectCollection)alarmConfig.get("msgtype");
            // Maps each selected message type id to its number, which becomes the notify type;
            // Collectors.toMap throws IllegalStateException if the same id appears twice.
            Map<Long, String> msgtypeMap = msgtypes.stream()
                    .collect(Collectors.toMap(it -> it.getLong("fbasedataid_id"), it -> it.getDynamicObject(1).getString("number")));
            for (Map.Entry<Long, String> entry : msgtypeMap.entrySet()) {
                // Throttling is per configuration and message type, so one channel inside its
                // window does not hold back the others.
                if(checkIsRepeatMsgSendByInterval(alarmTypeEnum, entry.getKey(), alarmConfig)){
                    continue;
                }
                MessageInfo message = new MessageInfo();
                OpenApiAlarmMsgResult openApiAlarmMsgResult = new OpenApiAlarmMsgResult();
                // Starts empty so that, if building or sending throws, the finally block sees an
                // empty result and writes the default-style log; the exception still leaves
                // sendMsg and skips the remaining channels.
                Map<String, Object> msgResult = new HashMap<>(3);
                try{
                    message.setMessageTag(new LocaleString(OPEN));
                    message.setSource(OPEN);
                    message.setEntityNumber("openapi_alarmconfig");
                    message.setBizDataId(alarmConfig.getLong("id"));
                    message.setNestAppid(OPEN);
                    message.setMessageTitle(new LocaleString(replaceTemplateStr(alarmConfig.getString("msgtitle"), map)));
                    String msgtemplate = alarmConfig.getString("msgtemplate");
                    message.setMessageContent(new LocaleString(replaceTemplateStr(msgtemplate, map)));
                    message.setMessageSenderName(new LocaleString("OpenAPI#" + alarmConfig.getString("number")));
                    MulBasedataDynamicObjectCollection receiverids = (MulBasedataDynamicObjectCollection)alarmConfig.get("receiverids");
                    List<Long> userIds = receiverids.stream().map(it->it.getLong("fbasedataid_id")).collect(Collectors.toList());
                    message.setUserIds(userIds);
                    message.setNotifyType(entry.getValue());
                    IMessageCenterService messageCenterService = ServiceFactory.getService(IMessageCenterService.class);
                    msgResult = messageCenterService.batchSendMessages(Collections.singletonList(message));

                    openApiAlarmMsgResult.setAlarmConfigId(alarmConfig.getLong("id"));
                    openApiAlarmMsgResult.setAlarmConfigNumber(alarmConfig.getString("number"));
                    openApiAlarmMsgResult.setAlarmConfigName(alarmConfig.getString("name"));
                    openApiAlarmMsgResult.setMsgResult(msgResult);

                    // Reached only when sending returned normally, so a failed send is logged but
                    // not reported in the result list.
                    resList.add(openApiAlarmMsgResult);
                }finally {
                    //报警详情写入表
                    writeAlarmLog(alarmTypeEnum, entry.getKey(), msgResult, message, map, alarmConfig);
                }
            }
        }
        return resList;
    }

    /**
     * Returns true when this alarm was already logged inside the window and should be skipped. The
     * first query looks for any log of the configuration, adding the alarm type when there is
     * none; if no log exists the alarm is new and the result is false. The second query adds the
     * message type and createtime after now minus interval: with interval 30, a log from ten
     * minutes ago gives true, one from forty minutes ago does not.
     */
    private boolean checkIsRepeatMsgSendByInterval(AlarmTypeEnum alarmTypeEnum, Long msgtypeId, DynamicObject alarmConfig) {

        Long alarmconfigId = 0L;
        int interval = DEFAULT_ALARMTIME_INTERVAL;
        if(alarmConfig != null){
            alarmconfigId = alarmConfig.getLong("id");
            interval = alarmConfig.getInt("interval");
        }

        //判断报警时间间隔
        Date timeBeforeInterval = DateUtil.getDateAdd(new Date(), Calendar.MINUTE, -interval);
        QFilter anyLogFilter = new QFilter("alarmconfig","=",alarmconfigId);
        QFilter recentLogFilter = new QFilter("alarmconfig","=",alarmconfigId)
                .and(new QFilter("msgtype","=",msgtypeId))
                .and(new QFilter("createtime",">",timeBeforeInterval));
        if(alarmConfig == null){
            anyLogFilter.and(new QFilter("alarmtype","=",alarmTypeEnum.getCode()));
            recentLogFilter.and(new QFilter("alarmtype","=",alarmTypeEnum.getCode()));
        }
        if(!QueryServiceHelper.exists("openapi_alarmlog", new QFilter[]{anyLogFilter})){
            //一次都没报过警
            return false;
        }
        return QueryServiceHelper.exists("openapi_alarmlog", new QFilter[]{recentLogFilter});
    }

    /**
     * A code not in AlarmTypeEnum.getAllCodes is rejected with an OpenApiException; otherwise only
     * enabled configurations of the type are loaded, with the fields sendMsg and the repeat check
     * read.
     */
    private DynamicObject[] getAllAlarmConfig(AlarmTypeEnum alarmTypeEnum){
        List<String> allCodes = AlarmTypeEnum.getAllCodes();
        if(!allCodes.contains(alarmTypeEnum.getCode())){
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "Cannot found this alarmType.");
        }
        return BusinessDataServiceHelper.load("openapi_alarmconfig",
                "id,number,name,msgtype,receiverids,interval,msgtitle,msgtemplate",
                new QFilter[]{new QFilter("alarmtype" , "=" , alarmTypeEnum.getCode())
                        .and(new QFilter("enable","=","1"))});
    }

    /**
     * 替换模板中的占位符。
     * @param template
     * template内容
     * @param map
     *      #{xxx}替换内容
     * @return 替换后的内容
     */
    private static String replaceTemplateStr(String template, Map<String, String> map){
        // Replaces each #{key} with its map value, so "Api #{name} failed" with name=orders
        // becomes "Api orders failed". Placeholders without a key stay as they are, and a null or
        // empty template is returned unchanged.
        for (String key : map.keySet()) {
            if(StringUtil.isNotEmpty(template)){
                template = template.replace("#{"+key+"}", map.getOrDefault(key, ""));
            }
        }
        return template;
    }

    private void writeAlarmLog(AlarmTypeEnum alarmTypeEnum, Long msgtypeId, Map<String, Object> msgResult,
            MessageInfo message, Map<String, String> map, DynamicObject alarmConfig){
        // One log row per call. A configuration, a message and a non-empty send result are all
        // needed for the detailed branch; anything else falls through to the default title and
        // message for the type, which alone set status.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("openapi_alarmlog");
        if(alarmConfig != null && message != null && msgResult!=null && msgResult.size() > 0){
            String title = message.getTitle();
            // Title is cut to 50 characters, content to 1000 and receiver names to 100.
            title = StringUtil.substring(title, 50);
            log.set("msgtitle", title);
            String content = message.getContent();
            content = StringUtil.substring(content, 1000);
            log.set("msg", content);
            log.set("createtime", new Date());
            log.set("alarmtype", alarmTypeEnum.getCode());

            if(alarmConfig != null){
                log.set("msgtype", msgtypeId);
                log.set("alarmConfig", alarmConfig.getLong("id"));
            }

            MulBasedataDynamicObjectCollection receiverids = (MulBasedataDynamicObjectCollection) alarmConfig.get("receiverids");
            // Receiver names are joined with commas; a row whose referenced user is missing
            // contributes an empty name.
            String receversName = receiverids.stream().map(it -> it.get(1) != null ? it.getDynamicObject(1).getString("name") : "")
                    .collect(Collectors.joining(","));
            log.set("recevers", StringUtil.substring(receversName, 100));

            setChannelmsgid(msgResult, log);
            SaveServiceHelper.save(new DynamicObject[]{log});
            return;
        }
        // Picks the default message by ordinal, so DefaultAlarmMsgEnum must list its constants in
        // the same order as AlarmTypeEnum and have at least as many.
        DefaultAlarmMsgEnum defaultAlarmMsgEnum = DefaultAlarmMsgEnum.values()[alarmTypeEnum.ordinal()];
        log.set("msgtitle", StringUtil.substring(replaceTemplateStr(defaultAlarmMsgEnum.getTitle(), map),50));
        log.set("msg", StringUtil.substring(replaceTemplateStr(defaultAlarmMsgEnum.getMsg(), map),1000));
        log.set("status", "1");
        log.set("createtime", new Date());
        log.set("alarmtype", alarmTypeEnum.getCode());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    private void setChannelmsgid(Map<String, Object> msgResult, DynamicObject log) {
        // A missing success flag defaults to false and leaves channelmsgid unset. On success the
        // first id in data.successMsgIds is stored, so that list is expected to be present and
        // non-empty.
        Boolean status = (Boolean)ObjectConverter.convert(msgResult.get("success"), Boolean.class, false);
        if(status){
            Map<String, Object> data = (Map<String, Object>)msgResult.get("data");
            List<Long> successMsgIds = (List<Long>)data.get("successMsgIds");
            log.set("channelmsgid", successMsgIds.get(0));
        }
    }
}
