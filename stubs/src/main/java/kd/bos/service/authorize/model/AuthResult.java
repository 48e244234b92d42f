// Stand-in for the host platform: the outcome of an authentication, with the data it vouches for or the reason it failed.
package kd.bos.service.authorize.model;

public class AuthResult {
    private final boolean success;
    private final String message;
    private final Object data;

    private AuthResult(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static AuthResult success(Object data) {
        return new AuthResult(true, null, data);
    }

    public static AuthResult fail(String message) {
        return new AuthResult(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
