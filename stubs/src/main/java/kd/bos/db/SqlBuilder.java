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
        sql.append(column).append(" in (").append(String.join(",", Collections.nCopies(values.size(), "?"))).append(')');
        params.addAll(values);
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
