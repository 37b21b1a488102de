// Stand-in for the HR base platform class kd.hr.hbp.common.util.HRDateTimeUtils: date arithmetic, parts and
// formatting in the default time zone.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HRDateTimeUtils {

    public static Date addMinute(Date date, int minutes) {
        Calendar calendar = calendar(date);
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }

    public static int getYear(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /** The day of the month. */
    public static int getDay(Date date) {
        return calendar(date).get(Calendar.DAY_OF_MONTH);
    }

    /** The date of a time stamp in milliseconds. */
    public static Date convertDate(Long millis) {
        return millis == null ? null : new Date(millis);
    }

    /** The date in the pattern; null for no date. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The day of the date as "yyyy-MM-dd"; null for no date. */
    public static String getTrancateDateFromDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /** The start (00:00:00.000) of the date's day. */
    public static Date truncateDate(Date date) {
        Calendar calendar = calendar(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
