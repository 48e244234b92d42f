// Stand-in for the host platform: a success or fail verdict with its code and message.
package kd.bos.service.authorize.model;

public class ApiCommonResult {
    private final boolean success;
    private final String code;
    private final String message;

    private ApiCommonResult(boolean success, String code, String message) {
        this.success = success;
        this.code = code;
        this.message = message;
    }

    public static ApiCommonResult getSuccessResult(String code, String message) {
        return new ApiCommonResult(true, code, message);
    }

    public static ApiCommonResult getFailResult(String code, String message) {
        return new ApiCommonResult(false, code, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
