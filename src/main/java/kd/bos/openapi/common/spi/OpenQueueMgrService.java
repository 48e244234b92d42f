/*
 * Service that starts the open API queue: the platform calls startService once when it starts.
 */
package kd.bos.openapi.common.spi;

public interface OpenQueueMgrService {
    void startService();
}
