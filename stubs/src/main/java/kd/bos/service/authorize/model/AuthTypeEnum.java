// Stand-in for the host platform: the authentication types a request may carry, by id.
package kd.bos.service.authorize.model;

public enum AuthTypeEnum {
    AUTH_JWT("jwt");

    private final String id;

    AuthTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
