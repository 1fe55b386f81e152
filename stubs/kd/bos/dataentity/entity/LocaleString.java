// Stand-in for the host platform: a text in several languages, keyed by language.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public static final String DEFAULT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /**
     * Always reads the zh_CN text here; the host gives the current user's language.
     */
    public String getLocaleValue() {
        return get(DEFAULT);
    }

    public void setLocaleValue(String value) {
        put(DEFAULT, value);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
