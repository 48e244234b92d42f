/*
 * Status of an asynchronous API call as t_openapi_asyncdata stores it: Accepted while the call
 * waits in the queue, Ready once its result is saved, and NotFound for a request id with no row.
 */
package kd.bos.openapi.common.model;

public enum OpenApiAsyncStatusEnum {
    Accepted(202),
    Ready(303),
    NotFound(404);

    private final int status;

    OpenApiAsyncStatusEnum(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
