// Stand-in for the HR base platform class kd.hr.hbp.common.util.HRObjectUtils: emptiness of any value.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class HRObjectUtils {

    /** Null, an absent Optional, an empty text, array, collection or map is empty (as ObjectUtils says). */
    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }
}
