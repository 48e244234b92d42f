// Stand-in for the host platform: a text kept per language.
package kd.bos.dataentity.entity;

import java.util.Map;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/** Read from JSON as a LocaleString. */
@JsonDeserialize(as = LocaleString.class)
public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    String getItem(String lang);

    String getLocaleValue_zh_CN();

    /** The text of the default language. */
    String getDefaultItem();
}
