/*
 * Holds the normal and frozen status codes of an inner account, with null-tolerant checks on a raw
 * status string.
 */
package kd.tmc.ifm.enums;

/**
 * 内部账户状态：正常、冻结
 */
public enum InnerAcctStatusEnum {
    NORMAL("normal"), FROZEN("frozen");

    private final String value;

    InnerAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 账户状态是否为正常
     */
    public static boolean isNormal(String acctStatus) {
        // A null or unknown status is neither normal nor frozen, so both checks can return false
        // for the same input.
        return NORMAL.value.equals(acctStatus);
    }

    /**
     * 账户状态是否为冻结
     */
    public static boolean isFrozen(String acctStatus) {
        return FROZEN.value.equals(acctStatus);
    }
}
