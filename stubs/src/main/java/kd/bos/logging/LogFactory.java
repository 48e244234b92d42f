// Stand-in for the host platform: hands out loggers that write through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new Log() {
            public void info(String msg, Object... args) {
                write(Level.INFO, msg, args);
            }

            public void warn(String msg, Object... args) {
                write(Level.WARNING, msg, args);
            }

            public void error(String msg, Object... args) {
                write(Level.SEVERE, msg, args);
            }

            private void write(Level level, String msg, Object[] args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                Throwable thrown = null;
                StringBuilder text = new StringBuilder(String.valueOf(msg));
                for (Object arg : args) {
                    if (arg instanceof Throwable) {
                        thrown = (Throwable) arg;
                        continue;
                    }
                    int at = text.indexOf("{}");
                    if (at >= 0) {
                        text.replace(at, at + 2, String.valueOf(arg));
                    }
                }
                logger.log(level, text.toString(), thrown);
            }
        };
    }
}
