// Stand-in for the host platform: per-tenant properties, the JVM property "<tenantId>_<key>", else "<key>".
package kd.bos.session;

public final class SystemPropertyUtils {
    private SystemPropertyUtils() {
    }

    public static String getProptyByTenant(String key, String tenantId) {
        String value = tenantId == null ? null : System.getProperty(tenantId + "_" + key);
        return value != null ? value : System.getProperty(key);
    }
}
