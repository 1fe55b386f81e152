/*
 * Holds the settlement interest-type code stored in inttype.
 */
package kd.tmc.ifm.enums;

/**
 * 利息类型（inttype）：结息
 */
public enum SettleTypeEnum {
    JX("jx");

    private final String value;

    SettleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
