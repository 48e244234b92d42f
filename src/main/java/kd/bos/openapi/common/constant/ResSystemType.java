/*
 * Resource projects of the open API: the project name passed to ResManager.loadKDString for the
 * texts of each part.
 */
package kd.bos.openapi.common.constant;

public enum ResSystemType {
    BASE("bos-open-base"),
    ACTION("bos-open-action");

    private final String type;

    ResSystemType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
