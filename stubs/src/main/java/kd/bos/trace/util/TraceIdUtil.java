// Stand-in for the host platform: makes trace ids for new request contexts.
package kd.bos.trace.util;

import java.util.UUID;

public class TraceIdUtil {
    private TraceIdUtil() {
    }

    public static String createTraceIdString() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
