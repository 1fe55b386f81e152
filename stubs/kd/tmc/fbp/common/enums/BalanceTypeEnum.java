// Replacement of the common treasury layer: balance types of the balance model; the value names the balance field.
package kd.tmc.fbp.common.enums;

public enum BalanceTypeEnum {
    BALANCE("amount");

    private final String value;

    BalanceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
