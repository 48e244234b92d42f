/*
 * Constants shared by the open API: the database route of the asynchronous queue tables
 * (t_openapi_queue, t_openapi_queue_worker, t_openapi_asyncdata).
 */
package kd.bos.openapi.common.constant;

import kd.bos.db.DBRoute;

public interface ApiConstant {
    DBRoute QUEUE_DB_ROUTE = DBRoute.basedata;
}
