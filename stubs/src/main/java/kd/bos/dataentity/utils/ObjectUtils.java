// Stand-in for the platform class kd.bos.dataentity.utils.ObjectUtils: null-safe equality and emptiness of any value.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class ObjectUtils {

    /** Whether the two values are equal; two nulls are equal, arrays are compared element by element. */
    public static boolean nullSafeEquals(Object first, Object second) {
        return Objects.deepEquals(first, second);
    }

    /** Null, an absent Optional, an empty text, array, collection or map is empty. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof Optional) {
            return !((Optional<?>) value).isPresent();
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return false;
    }
}
