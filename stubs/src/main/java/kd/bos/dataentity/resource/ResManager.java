// Stand-in for the host platform: resource texts; returns the given default text.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }
}
