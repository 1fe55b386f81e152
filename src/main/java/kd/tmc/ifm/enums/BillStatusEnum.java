/*
 * Maps the saved, audited and paid bill states to the one-letter codes stored in the billstatus
 * field.
 */
package kd.tmc.ifm.enums;

/**
 * 单据状态：暂存、已审核、已付款（与公共层单据状态同码）
 */
public enum BillStatusEnum {
    SAVE("A"), AUDIT("C"), PAY("D");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
