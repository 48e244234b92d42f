/*
 * Fallback consumer for a message whose type has no consumer: it logs the message, which is then
 * counted as handled.
 */
package kd.bos.openapi.base.queue.consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.queue.OpenQueueConsumer;

public class EmptyConsumer implements OpenQueueConsumer {
    private static final Log log = LogFactory.getLog(EmptyConsumer.class);

    @Override
    public void consume(String queue, String message) {
        log.warn("OpenApi-Queue no consumer for message, queue:" + queue + ", message:" + message);
    }
}
