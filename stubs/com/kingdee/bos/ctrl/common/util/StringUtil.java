// Stand-in for the host platform: the string utility of the host's controls layer.
package com.kingdee.bos.ctrl.common.util;

public class StringUtil {
    public static boolean isEmptyString(String s) {
        return s == null || s.isEmpty();
    }
}
