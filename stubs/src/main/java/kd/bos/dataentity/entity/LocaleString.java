// Stand-in for the host platform: a text kept per language; the current language is zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    private static final String DEFAULT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(DEFAULT, value);
    }

    @Override
    public String getLocaleValue() {
        return get(DEFAULT);
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get(DEFAULT);
    }

    @Override
    public String getDefaultItem() {
        return get(DEFAULT);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
