// Stand-in for the host platform: one message handed to the message center (title, content, sender, receivers, channels).
package kd.bos.workflow.engine.msg.info;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class MessageInfo {
    private LocaleString messageTag;
    private String source;
    private String entityNumber;
    private Long bizDataId;
    private String nestAppid;
    private LocaleString messageTitle;
    private LocaleString messageContent;
    private LocaleString messageSenderName;
    private List<Long> userIds;
    private String notifyType;

    public void setMessageTag(LocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public void setNestAppid(String nestAppid) {
        this.nestAppid = nestAppid;
    }

    public void setMessageTitle(LocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public void setMessageContent(LocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public LocaleString getMessageSenderName() {
        return messageSenderName;
    }

    public void setMessageSenderName(LocaleString messageSenderName) {
        this.messageSenderName = messageSenderName;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    /** The title in the current language. */
    public String getTitle() {
        return messageTitle == null ? null : messageTitle.getLocaleValue();
    }

    /** The content in the current language. */
    public String getContent() {
        return messageContent == null ? null : messageContent.getLocaleValue();
    }
}
