/*
 * Holds the accrual operation-type code used by batch accrual bills.
 */
package kd.tmc.ifm.enums;

/**
 * 批量预提单操作类型（operatetype）：预提
 */
public enum PreIntOperateTypeEnum {
    PREINT("preint");

    private final String value;

    PreIntOperateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
