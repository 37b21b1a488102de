// Stand-in for the HR base platform class kd.hr.hbp.common.util.HRCollUtil: collection checks.
package kd.hr.hbp.common.util;

import java.util.Collection;

public class HRCollUtil {

    /** Null or no element is empty. */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
