// Stand-in for the host platform: names the app parameters to load (app, organisation, account book).
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private final long orgId;
    private final long actBookId;

    public AppParam(String appId, String viewType, long orgId, long actBookId) {
        this.appId = appId;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public String getAppId() {
        return appId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getActBookId() {
        return actBookId;
    }
}
