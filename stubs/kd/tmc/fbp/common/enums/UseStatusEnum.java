// Replacement of the common treasury layer: use statuses of settings (usestatus): started.
package kd.tmc.fbp.common.enums;

public enum UseStatusEnum {
    STARTED("started");

    private final String value;

    UseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
