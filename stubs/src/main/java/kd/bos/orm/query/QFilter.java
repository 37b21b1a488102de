// Stand-in for the platform class kd.bos.orm.query.QFilter: a condition on a property path, evaluated in memory
// against the host's store. Supported: =, !=, >, >=, <, <=, in, not in, like, not like, is null, is not null;
// and/or chain left to right; a dotted path walks references and entry rows (a condition on entry rows holds when
// any row meets it); an empty reference or number compares as 0, and null, empty and blank text as equal, as the
// database stores them (an empty text as one blank). As text it reads as the platform writes it:
// "age >= 30 AND (diploma.name in ('本科','硕士'))".
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Conditions are tested in Java rather than by a database. matches() tests this filter's own
 * condition, then folds in each chained filter in the order added, so a.or(b).and(c) reads as (a
 * or b) and c. matchesSelf() uses collect() to gather every value the dotted path reaches,
 * descending into each entry row, and the condition holds if any one of those values passes
 * test(). Before comparing, plain() turns references into ids, dates into milliseconds and
 * booleans into "1" or "0".
 */
public class QFilter {
    public static final String equals = "=";

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    /** Whether the object meets this condition and the ones chained to it (host part). */
    public boolean matches(DynamicObject object) {
        boolean result = matchesSelf(object);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).matches(object);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** Whether the object meets every filter given; null filters are skipped. */
    public static boolean matchesAll(DynamicObject object, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matchesSelf(DynamicObject object) {
        List<Object> found = new ArrayList<>();
        collect(object, property.split("\\."), 0, found);
        for (Object actual : found) {
            if (test(actual)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object current, String[] parts, int index, List<Object> found) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, parts, index, found);
            }
            return;
        }
        if (index == parts.length) {
            found.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
            return;
        }
        if (current instanceof DynamicObject) {
            collect(((DynamicObject) current).get(parts[index]), parts, index + 1, found);
        } else if (index > 0) {
            found.add(null);
        }
    }

    private boolean test(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return values().stream().anyMatch(each -> same(actual, each));
            case "not in":
                return values().stream().noneMatch(each -> same(actual, each));
            case "like":
                return actual != null && likePattern(String.valueOf(value)).matcher(plain(actual).toString()).matches();
            case "not like":
                return actual == null || !likePattern(String.valueOf(value)).matcher(plain(actual).toString()).matches();
            case "is null":
                return actual == null || "".equals(plain(actual));
            case "is not null":
                return actual != null && !"".equals(plain(actual));
            default:
                throw new IllegalArgumentException("compare type not supported: " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.asList(Arrays.stream((long[]) value).boxed().toArray());
        }
        return Collections.singletonList(value);
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value instanceof Number || value == null ? value : value.toString();
    }

    /** Null, empty or blank text. */
    private static boolean blank(Object value) {
        return value == null || value instanceof String && ((String) value).trim().isEmpty();
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return value == null ? null : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean same(Object actual, Object expected) {
        Object a = plain(actual);
        Object b = plain(expected);
        if (blank(a) && blank(b)) {
            return true;
        }
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return a == b || other instanceof Number && number(other).signum() == 0;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        return Objects.equals(a, b);
    }

    private static int compare(Object actual, Object expected) {
        Object a = plain(actual);
        Object b = plain(expected);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(cp);
        if (!cp.startsWith("is ")) {
            text.append(' ').append(text(value));
        }
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0].toString().toUpperCase()).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }

    private String text(Object item) {
        if (item instanceof Collection || item instanceof Object[] || item instanceof long[]) {
            List<String> texts = new ArrayList<>();
            values().forEach(each -> texts.add(text(each)));
            return "(" + String.join(",", texts) + ")";
        }
        if (item instanceof Date) {
            return "'" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) item) + "'";
        }
        return item instanceof Number || item == null ? String.valueOf(item) : "'" + plain(item) + "'";
    }
}
