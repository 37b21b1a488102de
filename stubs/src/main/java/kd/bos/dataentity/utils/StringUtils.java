// Stand-in for the platform class kd.bos.dataentity.utils.StringUtils: string checks and trimming.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** Whether the two texts are equal; two nulls are equal. */
    public static boolean equals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Whether the text contains the part, ignoring case; false when either is null. */
    public static boolean containsIgnoreCase(String text, String part) {
        return org.apache.commons.lang3.Strings.CI.contains(text, part);
    }

    /** Removes the given characters from both ends (white space when they are null). */
    public static String strip(String text, String stripChars) {
        return org.apache.commons.lang3.StringUtils.strip(text, stripChars);
    }
}
