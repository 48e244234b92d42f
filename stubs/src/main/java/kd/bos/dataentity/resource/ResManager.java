// Stand-in for the host platform: resource texts; returns the given default text, filled with the arguments (String.format) when there are any.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }
}
