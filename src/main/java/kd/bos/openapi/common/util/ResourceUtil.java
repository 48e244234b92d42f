/*
 * Reads the addresses of the outside services OpenAPI reports to from the settings.
 */
package kd.bos.openapi.common.util;

import kd.bos.util.ConfigurationUtil;

public class ResourceUtil {

    private ResourceUtil() {
    }

    public static String getBaseUrlProperty(String key) {
        return ConfigurationUtil.getString(key);
    }
}
