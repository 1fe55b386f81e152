// Stand-in for the host platform: the user's regional settings: every user has the default display format.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {
    public static FormatObject getUserFormat(Long userId) {
        return new FormatObject();
    }
}
