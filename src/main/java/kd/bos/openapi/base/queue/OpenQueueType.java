/*
 * Message types of the open API queue; each type has its consumer in OpenQueueMgr, and None is
 * the fallback for a type that is not known.
 */
package kd.bos.openapi.base.queue;

public enum OpenQueueType {
    ApiAction,
    Pooling,
    None
}
