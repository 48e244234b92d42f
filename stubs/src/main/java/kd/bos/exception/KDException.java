// Stand-in for the host platform: the platform's runtime exception carrying an ErrorCode.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        String message = errorCode == null ? null : errorCode.getMessage();
        if (message != null && args != null && args.length > 0) {
            try {
                return String.format(message, args);
            } catch (RuntimeException e) {
                return message;
            }
        }
        return message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
