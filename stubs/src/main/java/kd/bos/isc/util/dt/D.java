// Stand-in for the integration library: loose value conversions.
package kd.bos.isc.util.dt;

import java.math.BigDecimal;

public final class D {
    private D() {
    }

    /** The value's text; null for null and for blank text. */
    public static String s(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString();
        return text.trim().isEmpty() ? null : text;
    }

    /** True for Boolean true, a non-zero number, and the texts "true" and "1" (any case, trimmed). */
    public static boolean x(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = s(value);
        return text != null && ("true".equalsIgnoreCase(text.trim()) || "1".equals(text.trim()));
    }

    /** The value as a long; 0 for null and blank text; a number's text may have a fraction, which is dropped. */
    public static long l(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = s(value);
        return text == null ? 0L : new BigDecimal(text.trim()).longValue();
    }
}
