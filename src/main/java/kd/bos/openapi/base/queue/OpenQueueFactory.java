/*
 * Hands out the queue that messages are published on. Every queue of this module lives in the
 * t_openapi_queue table, one row per message, told apart by the queue name stored with it;
 * publish stores the message as JSON with status C1 and makes sure the account has its
 * OpenDbQueueLoader, which delivers it once its schedule time has come.
 */
package kd.bos.openapi.base.queue;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.openapi.base.queue.impl.db.OpenDbQueueMgr;
import kd.bos.openapi.common.constant.ApiConstant;
import kd.bos.openapi.common.util.JacksonUtil;

public final class OpenQueueFactory {
    private static final OpenQueue DB_QUEUE = new OpenQueue();

    private OpenQueueFactory() {
    }

    public static OpenQueue getQueue(String name) {
        return DB_QUEUE;
    }

    public static class OpenQueue {
        private OpenQueue() {
        }

        public void publish(long id, String queue, OpenQueueType type, OpenQueuePriority priority, Date scheduleTime,
                int tryTimes, Object message, long key, String remark) {
            String sql = "insert into t_openapi_queue(fid,fqueue,ftype,fpriority,fscheduletime,ftrytimes,fmessage,fkey,"
                    + "fremark,fstatus,fcreatetime) values (?,?,?,?,?,?,?,?,?,?,?)";
            DB.execute(ApiConstant.QUEUE_DB_ROUTE, sql, new Object[] {id, queue, type, priority, scheduleTime, tryTimes,
                JacksonUtil.writeValueAsString(message), key, remark, OpenQueueItemStatus.C1, new Date()});
            OpenDbQueueMgr.getLoader();
        }
    }
}
