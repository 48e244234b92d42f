// Stand-in for the host platform: app parameters, read from table t_bas_appparameter (one row per key).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    /** Every parameter of the app, organisation and account book, key to value. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return DB.query(DBRoute.basedata,
                "select fkey, fvalue from t_bas_appparameter where fappid = ? and forgid = ? and factbookid = ?",
                new Object[] {param.getAppId(), param.getOrgId(), param.getActBookId()}, rs -> {
                    Map<String, Object> values = new HashMap<>();
                    while (rs.next()) {
                        values.put(rs.getString(1), rs.getString(2));
                    }
                    return values;
                });
    }
}
