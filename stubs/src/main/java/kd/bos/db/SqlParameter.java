// Stand-in for the host platform: one bound SQL parameter (JDBC type and value); bound in order, the
// name is not used.
package kd.bos.db;

public class SqlParameter {
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this(dbType, value);
    }

    public SqlParameter(int dbType, Object value) {
        this.dbType = dbType;
        this.value = value;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
