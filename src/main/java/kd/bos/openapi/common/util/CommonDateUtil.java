/*
 * Enable-period checks for apps: compareDateTime tells whether now lies within [start, end], a
 * missing bound leaving that side open; dateConvertString formats a date for messages.
 */
package kd.bos.openapi.common.util;

import java.util.Date;

public class CommonDateUtil {

    private CommonDateUtil() {
    }

    public static boolean compareDateTime(Date start, Date end) {
        Date now = new Date();
        return (start == null || !now.before(start)) && (end == null || !now.after(end));
    }

    public static String dateConvertString(Date date) {
        return date == null ? "" : DateUtil.convertToStr("yyyy-MM-dd HH:mm:ss", date);
    }
}
