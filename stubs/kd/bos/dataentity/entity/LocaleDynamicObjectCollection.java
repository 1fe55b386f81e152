// Stand-in for the host platform: the language rows of a multilingual field (the locale id and the text), as its
// change event carries them.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    private static final String LOCALE_ID = "localeid";

    /** The rows of a multilingual value: one a language, the text under the field's name. */
    public LocaleDynamicObjectCollection(String field, Map<String, String> value) {
        super(new DynamicObjectType("multilanguagetext"), null);
        value.forEach((lang, text) -> getOrCreateItemByLocaleId(lang).set(field, text));
    }

    public String getLocaleIdProperty() {
        return LOCALE_ID;
    }

    public DynamicObject getOrCreateItemByLocaleId(String localeId) {
        for (DynamicObject row : this) {
            if (localeId.equals(row.get(LOCALE_ID))) {
                return row;
            }
        }
        DynamicObject row = addNew();
        row.set(LOCALE_ID, localeId);
        return row;
    }
}
