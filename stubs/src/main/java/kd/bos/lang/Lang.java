// Stand-in for the host platform: the languages a request may carry.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang defaultLang() {
        return zh_CN;
    }
}
