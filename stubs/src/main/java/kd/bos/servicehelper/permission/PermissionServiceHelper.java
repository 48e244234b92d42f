// Stand-in for the host platform: a user's function permissions, read from table t_perm_userperm.
package kd.bos.servicehelper.permission;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** True when the user holds the permission item on the entity of the app. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return DB.query(DBRoute.basedata, "select 1 from t_perm_userperm where fuserid = ? and fappid = ? "
                + "and fentitynum = ? and fpermitemid = ?", new Object[] {userId, appId, entityNum, permItemId},
                rs -> rs.next());
    }
}
