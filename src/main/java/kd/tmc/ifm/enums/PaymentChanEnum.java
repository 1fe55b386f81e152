/*
 * Maps each payment channel to its stored code and to a localized label built from a default text
 * and resource key.
 */
package kd.tmc.ifm.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 支付渠道：银企互联、网银、柜台
 */
public enum PaymentChanEnum {
    BEI("bei", "银企互联", "PaymentChanEnum_0"),
    ONLINEBANK("onlinebank", "网银", "PaymentChanEnum_1"),
    COUNTER("counter", "柜台", "PaymentChanEnum_2");

    private final String value;
    private final String name;
    private final String key;

    /**
     * name is the default Chinese text and key the resource id; getName combines them with the
     * project name.
     */
    PaymentChanEnum(String value, String name, String key) {
        this.value = value;
        this.name = name;
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The label is looked up on every call, so it follows the current language instead of the
        // fixed constructor text.
        return ResManager.loadKDString(name, key, "tmc-ifm-formplugin");
    }
}
