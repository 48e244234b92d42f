/*
 * HTTP status codes that OpenAPI errors carry back to the caller.
 */
package kd.bos.openapi.common.constant;

public enum HttpStatus {

    FORBIDDEN(403);

    private final int statusCode;

    HttpStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
