// Stand-in for the integration library: one row read by DbUtil, its values found by column label
// whatever the case.
package kd.bos.isc.util.db;

import java.util.HashMap;
import java.util.Map;

public class DataRow {
    private final Map<String, Object> values = new HashMap<>();

    void put(String column, Object value) {
        values.put(column.toLowerCase(), value);
    }

    public Object get(String column) {
        return values.get(column.toLowerCase());
    }
}
