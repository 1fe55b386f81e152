/*
 * Holds the frozen-status code of a freeze bill and a static check that tests a raw status string
 * against it.
 */
package kd.tmc.ifm.enums;

/**
 * 冻结单的冻结状态：已冻结
 */
public enum InnerAccountFrozenStatusEnum {
    FROZEN("frozen");

    private final String value;

    InnerAccountFrozenStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 冻结状态是否为已冻结
     */
    public static boolean isFrozen(String frozenStatus) {
        // A null or unrecognised status returns false rather than throwing.
        return FROZEN.value.equals(frozenStatus);
    }
}
