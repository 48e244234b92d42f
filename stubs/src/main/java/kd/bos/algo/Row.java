// Stand-in for the host platform: one row of a DataSet, read by column name (any case) or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;
    private final List<String> names;

    Row(Map<String, Object> values, List<String> names) {
        this.values = values;
        this.names = names;
    }

    public Object get(String name) {
        return values.get(name.toLowerCase());
    }

    public Object get(int index) {
        return values.get(names.get(index));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public Integer getInteger(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    public Boolean getBoolean(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value == null ? null : new Date(((Date) value).getTime());
    }
}
