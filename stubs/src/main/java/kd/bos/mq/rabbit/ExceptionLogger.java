// Stand-in for the host platform: writes an exception with its message to the log.
package kd.bos.mq.rabbit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ExceptionLogger {
    private static final Log LOG = LogFactory.getLog(ExceptionLogger.class);

    private ExceptionLogger() {
    }

    public static void log(String message, Throwable e) {
        LOG.error(message + ": " + e, e);
    }
}
