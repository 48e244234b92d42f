/*
 * The operation services an operation API runs, one per ApiOperationType, each with the type of
 * the data its response carries: a query answers with a page of rows (ApiQueryResult); the other
 * operations have none. getTypeByOp finds a service by operation key in any letter case and gives
 * null for a key that names none.
 */
package kd.bos.openapi.api.util;

import java.util.function.Supplier;

import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.common.constant.ApiOperationType;

public enum ApiService {
    QUERY(ApiQueryResult::new),
    SAVE(null),
    BATCHSAVE(null),
    SUBMIT(null),
    AUDIT(null),
    UNAUDIT(null),
    DELETE(null),
    DELETEENTRYROWS(null),
    APPENDENTRYROWS(null);

    private final Supplier<Object> resultType;

    ApiService(Supplier<Object> resultType) {
        this.resultType = resultType;
    }

    /**
     * A new, empty object of the response data's type, or null when the operation's response
     * carries no typed data.
     */
    public Object getResultType() {
        return resultType == null ? null : resultType.get();
    }

    public static ApiService getTypeByOp(String op) {
        ApiOperationType type = ApiOperationType.getTypeByOp(op);
        return type == null ? null : valueOf(type.name());
    }
}
