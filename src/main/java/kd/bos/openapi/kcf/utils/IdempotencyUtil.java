/*
 * Idempotency keys that OpenAPI keeps in the database (t_openapi_idempotency): a key answers a
 * repeated request until its expiry time. clearExpireDbIdempotencyKey removes the keys expired by
 * the given time, or by now when none is given.
 */
package kd.bos.openapi.kcf.utils;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class IdempotencyUtil {

    private IdempotencyUtil() {
    }

    public static void clearExpireDbIdempotencyKey(Date expireBefore) {
        Date checkDate = expireBefore == null ? new Date() : expireBefore;
        DB.execute(DBRoute.basedata, "DELETE FROM t_openapi_idempotency WHERE fexpiretime<=?", new Object[] {checkDate});
    }
}
