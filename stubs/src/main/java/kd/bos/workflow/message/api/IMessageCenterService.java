// Stand-in for the host platform: the message center's service; ServiceFactory hands out its implementation.
package kd.bos.workflow.message.api;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public interface IMessageCenterService {
    /** Sends the messages; answers {"success": true, "data": {"successMsgIds": [ids]}}. */
    Map<String, Object> batchSendMessages(List<MessageInfo> messages);
}
