/*
 * Priority a message is published with; it is stored with the queue item.
 */
package kd.bos.openapi.base.queue;

public enum OpenQueuePriority {
    Normal
}
