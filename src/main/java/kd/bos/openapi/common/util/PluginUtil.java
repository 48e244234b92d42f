/*
 * Reads the plug-in setting of an API: a JSON array of objects with className, types (names of
 * PluginType) and an optional originType.
 */
package kd.bos.openapi.common.util;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.openapi.common.model.PluginInfo;

public final class PluginUtil {

    private PluginUtil() {
    }

    public static List<PluginInfo> getPluginInfo(String pluginInfoStr) {
        return JSON.parseArray(pluginInfoStr, PluginInfo.class);
    }
}
