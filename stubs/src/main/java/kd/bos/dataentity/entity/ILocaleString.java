// Stand-in for the host platform: a text kept per language.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getItem(String lang);

    String getLocaleValue_zh_CN();
}
