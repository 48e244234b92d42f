// Stand-in for the host platform: SQL on one in-memory H2 database (MSSQLServer mode), created on
// first use from the schema files on the class path; every route reaches the same database.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;

public final class DB {
    private static final String URL = "jdbc:h2:mem:openapi;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;"
            + "DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static final String[] SCHEMAS = {"host-schema.sql", "openapi-schema.sql"};
    private static volatile boolean created;

    private DB() {
    }

    /** A new connection to the database; the caller closes it. */
    public static Connection openConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(URL, "sa", "");
        if (!created) {
            createSchema(connection);
        }
        return connection;
    }

    private static synchronized void createSchema(Connection connection) throws SQLException {
        if (created) {
            return;
        }
        try (Statement st = connection.createStatement()) {
            for (String name : SCHEMAS) {
                try (InputStream in = DB.class.getClassLoader().getResourceAsStream(name)) {
                    if (in == null) {
                        continue;
                    }
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!sql.isBlank()) {
                            st.execute(sql);
                        }
                    }
                } catch (IOException e) {
                    throw new SQLException(e);
                }
            }
        }
        created = true;
    }

    @FunctionalInterface
    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private static <T> T run(Work<T> work) {
        try {
            Connection tx = TX.current();
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection connection = openConnection()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object params) throws SQLException {
        if (params == null) {
            return;
        }
        Object[] values = (Object[]) params;
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value instanceof SqlParameter) {
                SqlParameter p = (SqlParameter) value;
                if (p.getValue() == null) {
                    ps.setNull(i + 1, p.getDbType());
                    continue;
                }
                value = p.getValue();
            }
            ps.setObject(i + 1, toJdbc(value));
        }
    }

    /** Converts a Java value to one JDBC binds: dates to timestamps, chars and enums to text. */
    private static Object toJdbc(Object value) {
        if (value instanceof Date && !(value instanceof Timestamp) && !(value instanceof java.sql.Date)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, (Object[]) null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                ps.execute();
                return true;
            }
        });
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static int update(DBRoute route, String sql, Object... params) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return update(route, sql.getSQL(), sql.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<?> paramsList) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DataSet::read);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }
}
