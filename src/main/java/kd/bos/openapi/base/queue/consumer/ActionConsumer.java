/*
 * Consumer of ApiAction messages: reads the asynchronous call's service type and request id from
 * the message and has the async data service run the stored request and save its result.
 */
package kd.bos.openapi.base.queue.consumer;

import kd.bos.openapi.base.queue.OpenQueueConsumer;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.model.OpenApiAsyncMsgModel;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.JacksonUtil;

public class ActionConsumer implements OpenQueueConsumer {

    @Override
    public void consume(String queue, String message) {
        OpenApiAsyncMsgModel msg = JacksonUtil.readValue(message, OpenApiAsyncMsgModel.class);
        OpenApiDataServiceFactory.getOpenApiAsyncDataService()
                .executeApi(ApiServiceType.get(msg.getApiServiceType()), msg.getReqId());
    }
}
