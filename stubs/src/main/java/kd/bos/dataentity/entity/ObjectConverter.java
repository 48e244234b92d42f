// Stand-in for the host platform: converts a value to a target type, with a default for null.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

public final class ObjectConverter {
    private ObjectConverter() {
    }

    public static Object convert(Object value, Class<?> type, boolean nullAsDefault) {
        if (value == null) {
            if (!nullAsDefault) {
                return null;
            }
            if (type == Boolean.class || type == boolean.class) {
                return Boolean.FALSE;
            }
            if (type == Long.class || type == long.class) {
                return 0L;
            }
            if (type == Integer.class || type == int.class) {
                return 0;
            }
            return type == BigDecimal.class ? BigDecimal.ZERO : null;
        }
        if (type.isInstance(value) || type == Object.class) {
            return value;
        }
        String text = value.toString().trim();
        if (type == Boolean.class || type == boolean.class) {
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        if (type == Long.class || type == long.class) {
            return value instanceof Number ? ((Number) value).longValue() : text.isEmpty() ? 0L : new BigDecimal(text).longValue();
        }
        if (type == Integer.class || type == int.class) {
            return value instanceof Number ? ((Number) value).intValue() : text.isEmpty() ? 0 : new BigDecimal(text).intValue();
        }
        if (type == BigDecimal.class) {
            return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
        }
        if (type == Date.class) {
            return value instanceof Date ? new Date(((Date) value).getTime()) : new Date(Long.parseLong(text));
        }
        if (type == String.class) {
            return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
        }
        if (type == LocaleString.class) {
            return new LocaleString(value.toString());
        }
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
    }
}
