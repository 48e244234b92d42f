/*
 * Text checks and cuts of the open API. A text is empty when it is null or has no characters; blanks
 * count as content. substring and trim cut a text to at most the given length and pass null on.
 */
package kd.bos.openapi.common.util;

public class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static String substring(String text, int maxLength) {
        return text == null || text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    public static String trim(String text, int maxLength) {
        return substring(text, maxLength);
    }

    /** The exception's message, or its class name when it has none. */
    public static String getMessage(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }
}
