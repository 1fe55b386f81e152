/*
 * Holds the refused business-status code of a payment acceptance bill.
 */
package kd.tmc.ifm.enums;

/**
 * 付款受理单业务状态：已退单
 */
public enum PayAcceptBizStatusEnum {
    REFUSED("refused");

    private final String value;

    PayAcceptBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
