// Stand-in for the host platform: the current environment's developer (ISV), read from the system
// property "isv.id".
package kd.bos.servicehelper;

public final class ISVServiceHelper {
    private ISVServiceHelper() {
    }

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("isv.id"));
    }

    /** A developer's info. */
    public static class ISVInfo {
        private final String id;

        public ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
