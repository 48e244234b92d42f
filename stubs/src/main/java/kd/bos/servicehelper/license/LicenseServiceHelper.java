// Stand-in for the host platform: the licence service, which here always refuses (no licence, zero units, no dates, no mode, no product info).
package kd.bos.servicehelper.license;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.license.api.LicenseCheckResult;

public final class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkLicenseRight(Long userId, String bizAppId, String bizObjId) {
        return new LicenseCheckResult(Boolean.FALSE, "no licence for " + bizAppId + "/" + bizObjId);
    }

    public static int getTotalNumber(long groupId) {
        return 0;
    }

    public static Map<String, Date> getGroupTimeRange(long groupId) {
        return new HashMap<>();
    }

    public static Integer getModeType() {
        return null;
    }

    public static Map<String, String> getProductInfo() {
        return new HashMap<>();
    }
}
