// Stand-in for the host platform: one row of a DataSet, read by column name (any case) or index.
package kd.bos.algo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ObjectConverter;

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
        return (String) ObjectConverter.convert(get(name), String.class, false);
    }

    public Long getLong(String name) {
        return (Long) ObjectConverter.convert(get(name), Long.class, false);
    }

    public Integer getInteger(String name) {
        return (Integer) ObjectConverter.convert(get(name), Integer.class, false);
    }


}
