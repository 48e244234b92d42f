/*
 * The envelope of an open API response: whether the call succeeded, its error code and message,
 * and the data it returned. builder().success(data) makes a successful one.
 */
package kd.bos.openapi.common.result;

import kd.bos.dataentity.resource.ResManager;

/**
 * Not Serializable, unlike the model classes; data may hold any object, or null.
 */
public class OpenApiResult {

    private boolean status;
    private String errorCode;
    private String message;
    private Object data;

    public static Builder builder() {
        return new Builder();
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Holds no state, so one builder can be reused, and each success call returns a new result.
     */
    public static class Builder {

        public OpenApiResult success(Object data) {
            OpenApiResult result = new OpenApiResult();
            result.setStatus(true);
            // "0" is the error code for success.
            result.setErrorCode("0");
            // The message is read from the bos-open-common resources under key OpenApiResult_0,
            // with the given text as the default.
            result.setMessage(ResManager.loadKDString("成功", "OpenApiResult_0", "bos-open-common"));
            result.setData(data);
            return result;
        }
    }
}
