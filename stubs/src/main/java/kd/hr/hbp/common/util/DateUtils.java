// Stand-in for the HR base platform class kd.hr.hbp.common.util.DateUtils: reads a date from text.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /** The date the text gives in the pattern (see DatePattern); null for a null or empty text. */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date in the pattern " + pattern + ": " + text, e);
        }
    }
}
