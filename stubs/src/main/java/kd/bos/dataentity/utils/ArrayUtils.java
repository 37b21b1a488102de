// Stand-in for the platform class kd.bos.dataentity.utils.ArrayUtils: array checks.
package kd.bos.dataentity.utils;

public class ArrayUtils {

    /** Null or no element is empty. */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
