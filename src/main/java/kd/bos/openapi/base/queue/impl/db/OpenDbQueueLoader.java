/*
 * One account's worker on the database queue. Each run takes the C1 items of t_openapi_queue whose
 * schedule time has come, oldest first, claims each by setting it to R1 with this worker's host
 * and start time (an item another worker claimed first is skipped), hands it to the consumer of
 * its type, and sets it to F1 once the consumer returns. An item whose consumer fails stays R1, so
 * the unacknowledged-item check later marks it T1. The loader resubmits itself after every run.
 */
package kd.bos.openapi.base.queue.impl.db;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.openapi.base.queue.OpenQueueItemStatus;
import kd.bos.openapi.base.queue.OpenQueueMgr;
import kd.bos.openapi.base.queue.OpenQueueThreadMgr;
import kd.bos.openapi.base.queue.OpenQueueUtil;
import kd.bos.openapi.common.constant.ApiConstant;

public class OpenDbQueueLoader implements Runnable {
    private static final int LOAD_DELAY = 1;
    private final long id = ID.genLongId();
    private final String host = OpenQueueUtil.getHostName(id);

    OpenDbQueueLoader() {
    }

    public long getId() {
        return id;
    }

    @Override
    public void run() {
        try {
            load();
        } finally {
            OpenQueueThreadMgr.MAIN.submit(this, LOAD_DELAY);
        }
    }

    private void load() {
        String sql = "select fid,fqueue,ftype,fmessage from t_openapi_queue where fstatus=? and fscheduletime<=?"
                + " order by fscheduletime";
        try (DataSet dataSet = DB.queryDataSet("openapi.queue", ApiConstant.QUEUE_DB_ROUTE, sql,
                new Object[] {OpenQueueItemStatus.C1, new Date()})) {
            for (Row row : dataSet) {
                long itemId = row.getLong("fid");
                Date now = new Date();
                int claimed = DB.update(ApiConstant.QUEUE_DB_ROUTE,
                        "UPDATE t_openapi_queue set fstatus=?,fdeliveryhost=?,fstarttime=?,fmodifytime=? WHERE fid=? and fstatus=?",
                        OpenQueueItemStatus.R1, host, now, now, itemId, OpenQueueItemStatus.C1);
                if (claimed == 0) {
                    continue;
                }
                String queue = row.getString("fqueue");
                try {
                    OpenQueueMgr.get().findConsumeByQueue(queue, row.getString("ftype")).consume(queue,
                            row.getString("fmessage"));
                } catch (Exception e) {
                    ExceptionLogger.log("openapi queue item " + itemId + " failed", e);
                    continue;
                }
                DB.update(ApiConstant.QUEUE_DB_ROUTE, "UPDATE t_openapi_queue set fstatus=?,fmodifytime=? WHERE fid=?",
                        OpenQueueItemStatus.F1, new Date(), itemId);
            }
        }
    }
}
