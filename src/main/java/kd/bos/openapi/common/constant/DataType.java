/*
 * Parameter data types of an API, by the type name stored in a parameter row (paramtype,
 * respparamtype). Each type checks a value parsed from JSON (validator: converts what fits, throws
 * on what does not) and has a default value, given as JSON text by defaultStringValue. Entries and
 * Array take lists, Struct and Flex take objects. The custom data types are those a custom API's
 * parameter template may use.
 */
package kd.bos.openapi.common.constant;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.openapi.common.util.JsonUtil;

public enum DataType {
    STRING("String", "\"\"", DataType::toText),
    INTEGER("Integer", "0", v -> toDecimal(v).intValueExact()),
    LONG("Long", "0", v -> toDecimal(v).longValueExact()),
    DECIMAL("BigDecimal", "0", DataType::toDecimal),
    BOOLEAN("Boolean", "false", DataType::toBoolean),
    DATE("Date", "\"\"", DataType::toDate),
    STRUCT("Struct", "{}", v -> require(v, Map.class)),
    ENTRIES("Entries", "[]", v -> require(v, List.class)),
    ARRAY("Array", "[]", v -> require(v, List.class)),
    FLEX("Flex", "{}", v -> require(v, Map.class));

    private static final Set<DataType> CUSTOM_DATA_TYPES = Collections.unmodifiableSet(
            EnumSet.of(STRING, INTEGER, LONG, DECIMAL, BOOLEAN, DATE, STRUCT));

    private final String type;
    private final String defaultStringValue;
    private final Function<Object, Object> validator;

    DataType(String type, String defaultStringValue, Function<Object, Object> validator) {
        this.type = type;
        this.defaultStringValue = defaultStringValue;
        this.validator = validator;
    }

    public String type() {
        return type;
    }

    public String defaultStringValue() {
        return defaultStringValue;
    }

    /** A fresh default value of this type. */
    public Object defaultValue() {
        return JsonUtil.parseJson(defaultStringValue);
    }

    /** The value as this type; throws IllegalArgumentException or ArithmeticException when it does not fit. */
    public Object validator(Object value) {
        return validator.apply(value);
    }

    public static DataType getByType(String type) {
        return Arrays.stream(values()).filter(it -> it.type.equalsIgnoreCase(type)).findFirst().orElse(null);
    }

    public static Set<DataType> getCustomDataType() {
        return CUSTOM_DATA_TYPES;
    }

    public static boolean isArray(String type) {
        return getByType(type) == ARRAY;
    }

    private static Object toText(Object value) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        throw new IllegalArgumentException("Not a text value: " + value);
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof Number || value instanceof String) {
            return new BigDecimal(value.toString().trim());
        }
        throw new IllegalArgumentException("Not a number: " + value);
    }

    private static Object toBoolean(Object value) {
        if (value instanceof Boolean) {
            return value;
        }
        if ("true".equalsIgnoreCase(String.valueOf(value)) || "false".equalsIgnoreCase(String.valueOf(value))) {
            return Boolean.valueOf(value.toString());
        }
        throw new IllegalArgumentException("Not a boolean: " + value);
    }

    /** Dates travel as text, "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"; an empty text is no date. */
    private static Object toDate(Object value) {
        String text = String.valueOf(toText(value));
        if (text.isEmpty()) {
            return text;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
            format.setLenient(false);
            format.parse(text);
            return text;
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + value, e);
        }
    }

    private static Object require(Object value, Class<?> clazz) {
        if (clazz.isInstance(value)) {
            return value;
        }
        throw new IllegalArgumentException("Not a " + clazz.getSimpleName() + ": " + value);
    }
}
