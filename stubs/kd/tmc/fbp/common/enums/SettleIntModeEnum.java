// Replacement of the common treasury layer: interest settle modes (settleintmode): with each instalment, by the settle plan.
package kd.tmc.fbp.common.enums;

public enum SettleIntModeEnum {
    lsbq("lsbq"), gdpljx("gdpljx");

    private final String value;

    SettleIntModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
