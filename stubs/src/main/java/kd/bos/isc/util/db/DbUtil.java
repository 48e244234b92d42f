// Stand-in for the integration library: SQL on a connection the caller holds; values bind in order
// with the given java.sql.Types.
package kd.bos.isc.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class DbUtil {
    private DbUtil() {
    }

    public static List<DataRow> executeList(Connection cn, String sql, List<Object> params, List<Integer> types) {
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            bind(ps, params, types);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                List<DataRow> rows = new ArrayList<>();
                while (rs.next()) {
                    DataRow row = new DataRow();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int executeUpdate(Connection cn, String sql, List<Object> params, List<Integer> types) {
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            bind(ps, params, types);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int[] executeBatch(Connection cn, String sql, List<List<Object>> paramsList, List<Integer> types) {
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            for (List<Object> params : paramsList) {
                bind(ps, params, types);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement ps, List<Object> params, List<Integer> types) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i) == null) {
                ps.setNull(i + 1, types.get(i));
            } else {
                ps.setObject(i + 1, params.get(i), types.get(i));
            }
        }
    }
}
