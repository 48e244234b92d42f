// Stand-in for the host platform: the languages a request may carry.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang defaultLang() {
        return zh_CN;
    }
}
