// Stand-in for the host platform: SQL text built in parts with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            Collections.addAll(params, values);
        }
        return this;
    }

    public SqlBuilder appendIn(String column, Collection<?> values) {
        return appendIn(column, values.toArray());
    }

    public SqlBuilder appendIn(String column, Object[] values) {
        sql.append(column).append(" in (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values[i]);
        }
        sql.append(')');
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
