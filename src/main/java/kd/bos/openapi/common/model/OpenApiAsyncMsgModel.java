/*
 * Body of the queue message for an asynchronous API call: the API's service type code and the
 * request id under which the request waits in t_openapi_asyncdata.
 */
package kd.bos.openapi.common.model;

public class OpenApiAsyncMsgModel {
    private int apiServiceType;
    private long reqId;

    public OpenApiAsyncMsgModel() {
    }

    public OpenApiAsyncMsgModel(int apiServiceType, long reqId) {
        this.apiServiceType = apiServiceType;
        this.reqId = reqId;
    }

    public int getApiServiceType() {
        return apiServiceType;
    }

    public void setApiServiceType(int apiServiceType) {
        this.apiServiceType = apiServiceType;
    }

    public long getReqId() {
        return reqId;
    }

    public void setReqId(long reqId) {
        this.reqId = reqId;
    }
}
