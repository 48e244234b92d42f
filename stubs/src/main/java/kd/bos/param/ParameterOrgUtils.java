// Stand-in for the host platform: the organisation under which parameters are kept (this host has one root).
package kd.bos.param;

public final class ParameterOrgUtils {
    /** The root organisation of the stand-in host. */
    public static final long ROOT_ORG_ID = 1L;

    private ParameterOrgUtils() {
    }

    public static long getParamRootOrgId() {
        return ROOT_ORG_ID;
    }
}
