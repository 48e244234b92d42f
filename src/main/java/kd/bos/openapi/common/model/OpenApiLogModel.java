/*
 * What the platform knows about one finished API call and hands to writeApiOperationLog: the API,
 * its app and cloud, request and response text, outcome, costs, log level and digest templates.
 * bill is set back by the log writer.
 */
package kd.bos.openapi.common.model;

import java.io.Serializable;

/**
 * A plain mutable bean with no checks: each field keeps its Java default (null, 0 or false) until
 * a setter runs, so a reader cannot tell an unset int or boolean from a real 0 or false.
 */
public class OpenApiLogModel implements Serializable {

    /**
     * Keep this fixed so that instances serialized earlier can still be read back; changing it
     * makes reading old instances fail.
     */
    private static final long serialVersionUID = 1L;

    private long apiId;
    private String apiNumber;
    private String apiName;
    private String appId;
    private String cloudId;
    private String bizObject;
    private String request;
    private String response;
    private boolean signAuth;
    private String errMsg;
    private String errorCode;
    /**
     * The call's overall outcome, kept apart from httpStatus, so a call can fail here while its
     * HTTP status is still recorded.
     */
    private boolean status;
    private int httpStatus;
    /**
     * timeCost and modelTimeCost are separate ints; nothing here ties one to the other, so each
     * must be set on its own.
     */
    private int timeCost;
    private int modelTimeCost;
    /**
     * Kept as text, although OpenApiAsyncDataService takes request ids as long.
     */
    private String asyncReqId;
    private String logLevel;
    private String inDigestTemplate;
    private String outDigestTemplate;
    /**
     * Starts false; only a setBill call changes it.
     */
    private boolean bill;

    public long getApiId() {
        return apiId;
    }

    public void setApiId(long apiId) {
        this.apiId = apiId;
    }

    public String getApiNumber() {
        return apiNumber;
    }

    public void setApiNumber(String apiNumber) {
        this.apiNumber = apiNumber;
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getBizObject() {
        return bizObject;
    }

    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public boolean isSignAuth() {
        return signAuth;
    }

    public void setSignAuth(boolean signAuth) {
        this.signAuth = signAuth;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * The boolean getter is named isStatus, so bean tools see the property as "status".
     */
    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public int getTimeCost() {
        return timeCost;
    }

    public void setTimeCost(int timeCost) {
        this.timeCost = timeCost;
    }

    public int getModelTimeCost() {
        return modelTimeCost;
    }

    public void setModelTimeCost(int modelTimeCost) {
        this.modelTimeCost = modelTimeCost;
    }

    public String getAsyncReqId() {
        return asyncReqId;
    }

    public void setAsyncReqId(String asyncReqId) {
        this.asyncReqId = asyncReqId;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public String getInDigestTemplate() {
        return inDigestTemplate;
    }

    public void setInDigestTemplate(String inDigestTemplate) {
        this.inDigestTemplate = inDigestTemplate;
    }

    public String getOutDigestTemplate() {
        return outDigestTemplate;
    }

    public void setOutDigestTemplate(String outDigestTemplate) {
        this.outDigestTemplate = outDigestTemplate;
    }

    public boolean isBill() {
        return bill;
    }

    public void setBill(boolean bill) {
        this.bill = bill;
    }
}
