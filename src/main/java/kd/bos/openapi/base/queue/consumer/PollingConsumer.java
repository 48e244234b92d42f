/*
 * Consumer of Pooling messages: reads the request id from the message and logs the current status
 * of that asynchronous call.
 */
package kd.bos.openapi.base.queue.consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.queue.OpenQueueConsumer;
import kd.bos.openapi.common.model.OpenApiAsyncMsgModel;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.JacksonUtil;

public class PollingConsumer implements OpenQueueConsumer {
    private static final Log log = LogFactory.getLog(PollingConsumer.class);

    @Override
    public void consume(String queue, String message) {
        OpenApiAsyncMsgModel msg = JacksonUtil.readValue(message, OpenApiAsyncMsgModel.class);
        int status = OpenApiDataServiceFactory.getOpenApiAsyncDataService().getResultStatus(msg.getReqId());
        log.info("OpenApi-Queue polling, queue:" + queue + ", reqId:" + msg.getReqId() + ", status:" + status);
    }
}
