// Stand-in for the HR base platform class kd.hr.hbp.common.util.HRArrayUtils: array checks.
package kd.hr.hbp.common.util;

public class HRArrayUtils {

    /** Null or no element is empty. */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
