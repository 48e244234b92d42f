/*
 * Status codes of an item in t_openapi_queue: C1 waiting to be delivered, R1 delivered to a worker
 * and running, F1 handled, T1 left running too long without being handled.
 */
package kd.bos.openapi.base.queue;

public enum OpenQueueItemStatus {
    C1,
    R1,
    F1,
    T1
}
