/*
 * Reads a boolean application parameter for an organization from the cached parameter map.
 */
package kd.tmc.ifm.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数读取
 */
public class IfmSysParamHelper {

    /**
     * 组织的应用布尔参数，未设置时为false
     */
    public static boolean getAppBoolParameter(String appId, long orgId, String key) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appId, orgId).get(key);
        // Non-Boolean values are parsed from text, so "true" in any letter case gives true; any
        // other text, or a missing key, gives false.
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }
}
