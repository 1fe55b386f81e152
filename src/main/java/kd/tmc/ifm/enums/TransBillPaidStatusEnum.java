/*
 * Holds the waiting and refused paid-status codes of a transaction handling bill, with a check for
 * waiting.
 */
package kd.tmc.ifm.enums;

/**
 * 交易处理单支付状态：等待支付、已退单
 */
public enum TransBillPaidStatusEnum {
    WAITING("waiting"), REFUSED("refused");

    private final String value;

    TransBillPaidStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否等待支付
     */
    public static boolean isWaiting(String value) {
        // A null or unknown status returns false, so only the exact waiting code counts.
        return WAITING.value.equals(value);
    }
}
