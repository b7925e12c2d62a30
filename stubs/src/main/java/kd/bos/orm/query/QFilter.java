/*
 * Stand-in for the kd.bos platform: a filter on an entity's objects, "property compare value",
 * with and/or filters nested in the order they are added, evaluated left to right. A property
 * may be a dotted path through references and entries; through an entry, a filter holds when it
 * holds for one of the rows.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the object passes; {@code bound} fixes the row taken for an entry, by entry name. */
    public boolean test(DynamicObject object, Map<String, DynamicObject> bound) {
        boolean result = testOwn(object, bound);
        for (Object[] nest : nests) {
            if ("AND".equals(nest[0])) {
                result = result && ((QFilter) nest[1]).test(object, bound);
            } else {
                result = result || ((QFilter) nest[1]).test(object, bound);
            }
        }
        return result;
    }

    /** Whether the object passes every filter; null filters are skipped. */
    public static boolean testAll(QFilter[] filters, DynamicObject object, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testOwn(DynamicObject object, Map<String, DynamicObject> bound) {
        for (Object actual : MemoryStore.resolve(object, property, bound)) {
            if (holds(actual)) {
                return true;
            }
        }
        return false;
    }

    private boolean holds(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            // A null field value passes != and <> here when the given value is not blank. SQL
            // differs: a comparison with NULL is unknown, so a database leaves that row out.
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return ordered(actual, value) && compare(actual, value) > 0;
            case ">=":
                return ordered(actual, value) && compare(actual, value) >= 0;
            case "<":
                return ordered(actual, value) && compare(actual, value) < 0;
            case "<=":
                return ordered(actual, value) && compare(actual, value) <= 0;
            case "in":
                return values(value).stream().anyMatch(v -> same(actual, v));
            // A null field value passes not in here unless the list holds a blank value. In SQL,
            // NULL NOT IN a list is unknown, so the row is left out.
            case "not in":
                return values(value).stream().noneMatch(v -> same(actual, v));
            case "like":
                return actual != null && like(actual.toString(), String.valueOf(value));
            // A null field value passes not like here. In SQL, NULL NOT LIKE a pattern is unknown,
            // so the row is left out.
            case "not like":
                return actual == null || !like(actual.toString(), String.valueOf(value));
            case "is null":
                return blank(actual);
            case "is not null":
                return !blank(actual);
            default:
                throw new IllegalArgumentException("unknown compare " + cp);
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static boolean blank(Object value) {
        return value == null || value instanceof String && ((String) value).trim().isEmpty();
    }

    private static Object normal(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean ordered(Object a, Object b) {
        return !blank(normal(a)) && !blank(normal(b));
    }

    /** Equality as a database sees it: numbers by value, "1"/"0" for booleans, blank text as null. */
    public static boolean same(Object a, Object b) {
        a = normal(a);
        b = normal(b);
        if (blank(a) || blank(b)) {
            return blank(a) && blank(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        return compare(a, b) == 0;
    }

    private static boolean bool(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    /** Order of two values, nulls first: numbers by value, dates by time, the rest as text. */
    public static int compare(Object a, Object b) {
        a = normal(a);
        b = normal(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return date(a).compareTo(date(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object value) {
        try {
            return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date date(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(cp).append(' ').append(value instanceof Object[]
                ? java.util.Arrays.toString((Object[]) value) : value);
        for (Object[] nest : nests) {
            text.insert(0, '(').append(' ').append(nest[0]).append(' ').append(nest[1]).append(')');
        }
        return text.toString();
    }
}
