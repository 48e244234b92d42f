// Stand-in for the host platform: transactions and raw connections on the stand-in's H2 database.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public final class TX {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    /** Opens a new transaction; the database calls of this thread run in it until it is closed. */
    public static TXHandle requiresNew() {
        try {
            Connection connection = DB.openConnection();
            connection.setAutoCommit(false);
            TXHandle handle = new TXHandle(connection, CURRENT.get());
            CURRENT.set(handle);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The connection of the open transaction of this thread, or null. */
    public static Connection current() {
        TXHandle handle = CURRENT.get();
        return handle == null ? null : handle.connection();
    }

    static void restore(TXHandle outer) {
        if (outer == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(outer);
        }
    }

    public static Connection __getConnection(String routeKey, boolean readOnly) throws SQLException {
        return DB.openConnection();
    }
}
