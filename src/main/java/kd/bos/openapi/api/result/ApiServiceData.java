/*
 * Result of one API call: whether it succeeded, its message, and the data it returned.
 */
package kd.bos.openapi.api.result;

public class ApiServiceData<T> {
    private boolean status;
    private String message;
    private T data;

    /**
     * Success sets the status to true, sets the message to an empty string rather than null, and
     * carries the data.
     */
    public static <T> ApiServiceData<T> success(T data) {
        ApiServiceData<T> result = new ApiServiceData<>();
        result.setStatus(true);
        result.setMessage("");
        result.setData(data);
        return result;
    }

    /**
     * Only the message is set, so the status keeps its default of false and the data stays null.
     */
    public static <T> ApiServiceData<T> fail(String message) {
        ApiServiceData<T> result = new ApiServiceData<>();
        result.setMessage(message);
        return result;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
