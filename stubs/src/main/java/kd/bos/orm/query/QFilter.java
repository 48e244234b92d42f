// Stand-in for the host platform: a filter condition on entity fields (dotted paths follow
// references and entries), joined with and/or; the ORM stand-in evaluates it on loaded records.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] {"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] {"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Every field path this filter and its nested ones read. */
    public List<String> getProperties() {
        List<String> all = new ArrayList<>();
        all.add(property);
        for (Object[] nest : nests) {
            all.addAll(((QFilter) nest[1]).getProperties());
        }
        return all;
    }

    /** Evaluates the filter, reading each field path through the given function; and binds before or. */
    public boolean test(Function<String, Object> fields) {
        boolean result = match(fields.apply(property));
        List<Boolean> ors = new ArrayList<>();
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(fields);
            if ("and".equals(nest[0])) {
                result = result && next;
            } else {
                ors.add(result);
                result = next;
            }
        }
        for (Boolean or : ors) {
            result = result || or;
        }
        return result;
    }

    private boolean match(Object actual) {
        switch (cp) {
            case "is null":
                return actual == null || "".equals(actual.toString().trim());
            case "is not null":
                return actual != null && !"".equals(actual.toString().trim());
            case "in":
                return values().stream().anyMatch(v -> compare(actual, v) == 0);
            case "not in":
                return values().stream().noneMatch(v -> compare(actual, v) == 0);
            case "like":
            case "not like":
                boolean like = actual != null && Pattern.compile(String.valueOf(value).replace("%", ".*").replace("_", "."),
                        Pattern.DOTALL).matcher(actual.toString()).matches();
                return "like".equals(cp) == like;
            default:
                if (actual == null || value == null) {
                    return false;
                }
                Integer c = compare(actual, value);
                if (c == null) {
                    return false;
                }
                switch (cp) {
                    case "=":
                        return c == 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("Unsupported compare " + cp);
                }
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return value == null ? List.of() : List.of(value);
    }

    /** Compares two values as numbers, dates, booleans or text; null when they can't be compared. */
    public static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : null;
        }
        if (a instanceof Date || b instanceof Date) {
            Long x = time(a);
            Long y = time(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Long time(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v instanceof Number ? ((Number) v).longValue() : null;
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
