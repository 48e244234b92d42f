// Stand-in for the host platform: hands out the platform's services; the message center records each message in t_msg_message.
package kd.bos.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;

/**
 * In this stub getService answers only IMessageCenterService and gives null for any other type,
 * unlike the platform's factory, which serves many service interfaces.
 */
public final class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(IMessageCenterService.class, new MessageCenterService());
    }

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }

    private static final class MessageCenterService implements IMessageCenterService {
        @Override
        public Map<String, Object> batchSendMessages(List<MessageInfo> messages) {
            List<Long> ids = new ArrayList<>();
            for (MessageInfo message : messages) {
                long id = ID.genLongId();
                String userIds = message.getUserIds() == null ? ""
                        : message.getUserIds().stream().map(String::valueOf).collect(Collectors.joining(","));
                DB.execute(DBRoute.basedata, "insert into t_msg_message (fid, fentitynumber, fbizdataid, ftitle, fcontent,"
                        + " fsendername, fnotifytype, fuserids, fcreatetime) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        new Object[] {id, message.getEntityNumber(), message.getBizDataId(), message.getTitle(),
                            message.getContent(), String.valueOf(message.getMessageSenderName()), message.getNotifyType(),
                            userIds, new java.util.Date()});
                ids.add(id);
            }
            Map<String, Object> data = new HashMap<>();
            data.put("successMsgIds", ids);
            Map<String, Object> result = new HashMap<>();
            result.put("success", Boolean.TRUE);
            result.put("data", data);
            return result;
        }
    }
}
