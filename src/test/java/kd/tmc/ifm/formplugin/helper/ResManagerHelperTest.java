/*
 * Checks that ResManagerHelper.getLocalString formats every language item of a LocaleString with
 * the given argument.
 */
package kd.tmc.ifm.formplugin.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;

class ResManagerHelperTest {
    @Test
    void formatsEveryLanguage() {
        LocaleString text = new LocaleString("共%s笔");
        text.setItem("en_US", "%s bills");
        // The result is ignored; the assertions read the same object, so each item must be
        // formatted in place.
        ResManagerHelper.getLocalString(text, 3);
        assertEquals("共3笔", text.getItem("zh_CN"));
        assertEquals("3 bills", text.getItem("en_US"));
    }
}
