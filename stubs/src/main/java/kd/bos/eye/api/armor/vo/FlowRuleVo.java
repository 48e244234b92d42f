// Stand-in for the host platform: one flow-limit rule of the monitoring center (resource id, calls per second, request type).
package kd.bos.eye.api.armor.vo;

public class FlowRuleVo {
    private String resource;
    private int count;
    private int requestType;

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }
}
