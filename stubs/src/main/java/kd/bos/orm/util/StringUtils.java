// Stand-in for the platform class kd.bos.orm.util.StringUtils: string checks. isEmpty takes any object and holds
// only for null and the empty String (a StringBuilder is never empty here, as on the platform).
package kd.bos.orm.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

public class StringUtils {

    /** Whether the value is null or the empty String. */
    public static boolean isEmpty(Object value) {
        return value == null || "".equals(value);
    }

    /** Whether the two paths are the same once normalised ("\" as "/", "." and ".." segments resolved). */
    public static boolean pathEquals(String first, String second) {
        return Objects.equals(cleanPath(first), cleanPath(second));
    }

    private static String cleanPath(String path) {
        if (path == null || path.isEmpty()) {
            return path;
        }
        String normal = path.replace('\\', '/');
        String prefix = "";
        int colon = normal.indexOf(':');
        if (colon >= 0 && !normal.substring(0, colon).contains("/")) {
            prefix = normal.substring(0, colon + 1);
            normal = normal.substring(colon + 1);
        }
        if (normal.startsWith("/")) {
            prefix = prefix + "/";
            normal = normal.substring(1);
        }
        Deque<String> parts = new ArrayDeque<>();
        int up = 0;
        String[] elements = normal.split("/", -1);
        for (int i = elements.length - 1; i >= 0; i--) {
            String element = elements[i];
            if (".".equals(element)) {
                continue;
            }
            if ("..".equals(element)) {
                up++;
            } else if (up > 0) {
                up--;
            } else {
                parts.addFirst(element);
            }
        }
        for (int i = 0; i < up; i++) {
            parts.addFirst("..");
        }
        return prefix + String.join("/", parts);
    }
}
