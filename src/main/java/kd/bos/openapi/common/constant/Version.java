/*
 * API definition versions, as stored in the version field of an API record. VERSION is the name of
 * that field.
 */
package kd.bos.openapi.common.constant;

public enum Version {
    ONE("1"),
    TWO("2");

    /**
     * 接口定义中的版本字段
     */
    public static final String VERSION = "version";

    private final String ver;

    Version(String ver) {
        this.ver = ver;
    }

    public String getVer() {
        return ver;
    }
}
