/*
 * Helpers of the open API queue. getHostName names a worker by this machine's host name and the
 * worker id, so that the items a worker holds can be told apart from those of other workers on the
 * same machine.
 */
package kd.bos.openapi.base.queue;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class OpenQueueUtil {
    private OpenQueueUtil() {
    }

    public static String getHostName(long workerId) {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        return host + "#" + workerId;
    }
}
