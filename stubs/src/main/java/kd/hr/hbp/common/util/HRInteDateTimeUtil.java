// Stand-in for the HR base platform class kd.hr.hbp.common.util.HRInteDateTimeUtil: formats a date field's value
// for display, as date and time to the minute.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HRInteDateTimeUtil {
    public static String formatDate(String entityId, String field, Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }
}
