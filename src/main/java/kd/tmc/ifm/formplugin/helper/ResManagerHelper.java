/*
 * Formats every language entry of a multilingual string with the same arguments, writes each
 * result back into the given LocaleString, and returns that same instance.
 */
package kd.tmc.ifm.formplugin.helper;

import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ResManagerHelper {
    /** 用参数格式化多语言字符串中每种语言的内容 **/
    public static LocaleString getLocalString(LocaleString localeString, Object... args){
        // A null argument array skips formatting entirely; otherwise each value goes through
        // String.format, so an entry "%s rows" with args {3} becomes "3 rows".
        if(args != null){
            Iterator<Map.Entry<String, String>> it = localeString.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String>  entry  = it.next();
                String key = entry.getKey();
                String value = entry.getValue();
                localeString.setItem(key, String.format(value,args));
            }
        }
        return localeString;
    }
}
