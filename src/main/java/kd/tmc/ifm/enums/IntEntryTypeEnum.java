/*
 * Names the two rate entries of an interest object, deposit and overdue, and maps an entry key to
 * its localized display name.
 */
package kd.tmc.ifm.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计息对象的利率分录：存款利率分录、逾期利率分录
 */
public enum IntEntryTypeEnum {
    DEPOSIT("depositint_entry"), OVERDUE("overint_entry");

    private final String value;

    IntEntryTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 分录标识对应的显示名称，未知标识为null
     */
    public static String getNameByKey(String entryKey) {
        // Each key is matched exactly, and the label is resolved by resource key through
        // ResManager on each call.
        if (DEPOSIT.value.equals(entryKey)) {
            return ResManager.loadKDString("存款利率", "IntEntryTypeEnum_0", "tmc-ifm-formplugin");
        }
        if (OVERDUE.value.equals(entryKey)) {
            return ResManager.loadKDString("逾期利率", "IntEntryTypeEnum_1", "tmc-ifm-formplugin");
        }
        // Any other key, including null, falls through to null, so callers must handle a missing
        // label.
        return null;
    }
}
