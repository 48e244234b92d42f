// Stand-in for the host platform: a named database route; every route reaches the one H2 database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute();
    public static final DBRoute basedata = new DBRoute();
    public static final DBRoute log = new DBRoute();

    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return basedata;
    }
}
