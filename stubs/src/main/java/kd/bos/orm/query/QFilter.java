// Stand-in for the host platform: a filter condition on entity fields (dotted paths follow
// references and entries), joined with and; the ORM stand-in evaluates it on loaded records.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.ObjectConverter;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    /** cp is one of =, >, >=, < (value a single value) or in (value a collection). */
    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every field path this filter and the ones joined to it read. */
    public List<String> getProperties() {
        List<String> all = new ArrayList<>();
        all.add(property);
        for (QFilter and : ands) {
            all.addAll(and.getProperties());
        }
        return all;
    }

    /** Evaluates the filter, reading each field path through the given function. */
    public boolean test(Function<String, Object> fields) {
        return match(fields.apply(property)) && ands.stream().allMatch(f -> f.test(fields));
    }

    private boolean match(Object actual) {
        if ("in".equals(cp)) {
            return ((Collection<?>) value).stream().anyMatch(v -> Integer.valueOf(0).equals(compare(actual, v)));
        }
        Integer c = compare(actual, value);
        if (c == null) {
            return false;
        }
        switch (cp) {
            case "=":
                return c == 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            default:
                throw new IllegalArgumentException("Unsupported compare " + cp);
        }
    }

    /** Compares two values as numbers, dates, booleans or text; null when either is null or they can't be compared. */
    public static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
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
        return (Boolean) ObjectConverter.convert(v, Boolean.class, false);
    }

    private static BigDecimal number(Object v) {
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}
