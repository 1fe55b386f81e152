/*
 * Holds the accrual business-type code for current-interest bills, and declares no other constant.
 */
package kd.tmc.ifm.enums;

/**
 * 活期利息单业务类型（biztype）：预提（另有预提冲销 reversepreint）
 */
public enum CurrentBizTypeEnum {
    PREINT("preint");

    private final String value;

    CurrentBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
