// Stand-in for the integration library: text helpers.
package kd.bos.isc.util.misc;

public final class StringUtil {
    private StringUtil() {
    }

    /** The message of an error, or its class name when it has none. */
    public static String getMessage(Throwable e) {
        return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
    }
}
