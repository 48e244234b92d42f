// Stand-in for the host platform: the rows of a query, read eagerly; iterate once, then close.
package kd.bos.algo;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Row> rows;
    private int next;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public static DataSet read(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            names.add(meta.getColumnLabel(i).toLowerCase());
        }
        List<Row> rows = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> values = new HashMap<>();
            for (int i = 0; i < names.size(); i++) {
                Object value = rs.getObject(i + 1);
                if (value instanceof Clob) {
                    value = rs.getString(i + 1);
                }
                values.put(names.get(i), value);
            }
            rows.add(new Row(values, names));
        }
        return new DataSet(rows);
    }

    public static Row row(Map<String, Object> values) {
        Map<String, Object> lower = new HashMap<>();
        values.forEach((k, v) -> lower.put(k.toLowerCase(), v));
        return new Row(lower, new ArrayList<>(lower.keySet()));
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
