/*
 * Value conversions for settings and stored values. s gives null for null, i and l also for empty
 * text and throw NumberFormatException for a text that is not a number; localDate reads
 * "yyyy/MM/dd" or "yyyy-MM-dd".
 */
package kd.bos.openapi.common.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class DataUtil {

    private DataUtil() {
    }

    public static String s(Object value) {
        return value == null ? null : value.toString();
    }

    public static Integer i(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = s(value);
        return StringUtil.isEmpty(text) ? null : Integer.valueOf(text.trim());
    }

    public static Long l(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = s(value);
        return StringUtil.isEmpty(text) ? null : Long.valueOf(text.trim());
    }

    public static LocalDate localDate(String text) {
        return LocalDate.parse(text.trim().replace('/', '-'), DateTimeFormatter.ofPattern("yyyy-M-d"));
    }
}
