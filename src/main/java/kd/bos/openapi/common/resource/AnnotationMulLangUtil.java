/*
 * Turns a description written in an annotation of a custom API class into a multi-language text;
 * the text stands for the current language.
 */
package kd.bos.openapi.common.resource;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class AnnotationMulLangUtil {

    private AnnotationMulLangUtil() {
    }

    public static ILocaleString getLocaleString(String text) {
        return new LocaleString(text);
    }
}
