/*
 * Database functions for scripts. dbQuery(route, sql[, params]) gives the rows as maps keyed by
 * lower-case column label; dbUpdate(route, sql[, params]) gives the number of rows changed. The
 * route is a DBRoute (a DB resource) or a route key; each parameter is bound in order, as a plain
 * value or as [sqlType, value] with one of the registered SQL type names (VARCHAR, BIGINT, ...).
 */
package kd.bos.openapi.base.script.function;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.openapi.base.script.core.BaseToolKit;
import kd.bos.openapi.base.script.core.OpenApiNativeFunction;

/**
 * 数据库工具类
 */
public class DBToolKit extends BaseToolKit implements OpenApiNativeFunction {

    public DBToolKit() {
        register(new DbQuery());
        register(new DbUpdate());
    }

    private static DBRoute route(Object route) {
        return route instanceof DBRoute ? (DBRoute) route : DBRoute.of(String.valueOf(route));
    }

    private static Object[] params(Object[] args) {
        if (args.length < 3 || args[2] == null) {
            return new Object[0];
        }
        List<?> values = args[2] instanceof List ? (List<?>) args[2] : java.util.Collections.singletonList(args[2]);
        Object[] params = new Object[values.size()];
        for (int i = 0; i < params.length; i++) {
            Object value = values.get(i);
            if (value instanceof List && ((List<?>) value).size() == 2 && ((List<?>) value).get(0) instanceof Number) {
                List<?> typed = (List<?>) value;
                value = new SqlParameter(((Number) typed.get(0)).intValue(), typed.get(1));
            }
            params[i] = value;
        }
        return params;
    }

    private static class DbQuery implements OpenApiNativeFunction {
        @Override
        public String name() {
            return "dbQuery";
        }

        @Override
        public Object call(ScriptContext scriptContext, Object[] args) {
            return DB.query(route(args[0]), (String) args[1], params(args), rs -> {
                ResultSetMetaData meta = rs.getMetaData();
                List<Map<String, Object>> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                    }
                    rows.add(row);
                }
                return rows;
            });
        }
    }

    private static class DbUpdate implements OpenApiNativeFunction {
        @Override
        public String name() {
            return "dbUpdate";
        }

        @Override
        public Object call(ScriptContext scriptContext, Object[] args) {
            return DB.update(route(args[0]), (String) args[1], params(args));
        }
    }
}
