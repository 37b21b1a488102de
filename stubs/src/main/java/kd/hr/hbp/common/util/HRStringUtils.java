// Stand-in for the HR base platform class kd.hr.hbp.common.util.HRStringUtils: string checks.
package kd.hr.hbp.common.util;

public class HRStringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** Whether the two texts are equal; two nulls are equal. */
    public static boolean equals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Whether the value, as text, equals the text; two nulls are equal. */
    public static boolean equals(Object first, String second) {
        return first == null ? second == null : first.toString().equals(second);
    }

    /** Whether the two texts are equal ignoring case; two nulls are equal. */
    public static boolean equalsIgnoreCase(String first, String second) {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }
}
