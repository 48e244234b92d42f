/*
 * Handles one message taken from the open API queue; OpenQueueMgr picks the consumer by the
 * message type.
 */
package kd.bos.openapi.base.queue;

public interface OpenQueueConsumer {
    void consume(String queue, String message);
}
