/*
 * Date arithmetic for the scheduled tasks and services: add an amount of a Calendar field, cut a
 * date to the start of its day, the epoch milliseconds of 8:00 on a date's day, and formatting.
 */
package kd.bos.openapi.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    private DateUtil() {
    }

    /** The date moved by amount units of the Calendar field (e.g. Calendar.MINUTE). */
    public static Date getDateAdd(Date date, int calendarField, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(calendarField, amount);
        return calendar.getTime();
    }

    /** 0:00 of the date's day, read back from its "yyyy-MM-dd" text. */
    public static Date getDateWithoutHour(Date date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.parse(format.format(date));
    }

    /** 8:00 of the date's day, as epoch milliseconds. */
    public static long getTimeAt8AM(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static String convertToStr(String pattern, Date date) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
