/*
 * The open API's runtime exception: an ApiErrorCode, the HTTP status to answer with (the code's
 * own unless one is given) and a message. Where arguments are passed, the message is filled with
 * them: a message with {0}-style placeholders through MessageFormat, any other through
 * String.format; a message that does not fit its arguments is kept as written.
 */
package kd.bos.openapi.common.exception;

import java.text.MessageFormat;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.openapi.common.constant.ApiErrorCode;

public class OpenApiException extends KDException {
    private static final long serialVersionUID = 1L;

    private final ApiErrorCode apiErrorCode;
    private final int httpStatus;

    public OpenApiException(String message, Object... args) {
        this(null, ApiErrorCode.HTTP_INTERNAL_ERROR, message, args);
    }

    public OpenApiException(ApiErrorCode errorCode, String message, Object... args) {
        this(null, errorCode, message, args);
    }

    public OpenApiException(Throwable cause, ApiErrorCode errorCode, String message, Object... args) {
        this(cause, errorCode, errorCode.getHttpStatus(), format(message, args));
    }

    public OpenApiException(ApiErrorCode errorCode, int httpStatus, String message) {
        this(null, errorCode, httpStatus, message);
    }

    private OpenApiException(Throwable cause, ApiErrorCode errorCode, int httpStatus, String message) {
        super(cause, new ErrorCode(errorCode.getStatusCode(), message));
        this.apiErrorCode = errorCode;
        this.httpStatus = httpStatus;
    }

    public ApiErrorCode getApiErrorCode() {
        return apiErrorCode;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    private static String format(String message, Object[] args) {
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        try {
            return message.contains("{0}") ? MessageFormat.format(message, args) : String.format(message, args);
        } catch (IllegalArgumentException e) {
            return message;
        }
    }
}
