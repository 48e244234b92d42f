/*
 * Error codes of the open API. Each code carries the status code (text) reported to the caller
 * and the HTTP status an error of that kind answers with.
 */
package kd.bos.openapi.common.constant;

public enum ApiErrorCode {
    HTTP_BAD_REQUEST("400", 400),
    HTTP_FORBIDDEN("403", 403),
    HTTP_NOT_FOUND("404", 404),
    HTTP_NOT_ACCEPTABLE("406", 406),
    HTTP_INTERNAL_ERROR("500", 500),
    Data_Invalid("601", 400),
    Data_NoAuth("602", 403),
    SIGN_ERROR("603", 401);

    private final String statusCode;
    private final int httpStatus;

    ApiErrorCode(String statusCode, int httpStatus) {
        this.statusCode = statusCode;
        this.httpStatus = httpStatus;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
