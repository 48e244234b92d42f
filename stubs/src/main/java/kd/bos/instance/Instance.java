// Stand-in for the host platform: the id of this application instance (this JVM).
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public class Instance {
    private static final String INSTANCE_ID = ManagementFactory.getRuntimeMXBean().getName();

    private Instance() {
    }

    public static String getInstanceId() {
        return INSTANCE_ID;
    }
}
