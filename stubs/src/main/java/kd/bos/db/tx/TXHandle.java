// Stand-in for the host platform: a transaction scope; commits on close unless marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
    private final Connection connection;
    private final TXHandle outer;
    private boolean rollback;

    TXHandle(Connection connection, TXHandle outer) {
        this.connection = connection;
        this.outer = outer;
    }

    Connection connection() {
        return connection;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            TX.restore(outer);
        }
    }
}
