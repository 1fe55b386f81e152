// Replacement of the common treasury layer: business types of account requests (businesstype): open, change.
package kd.tmc.fbp.common.enums;

public enum BusinessTypeEnum {
    OPEN("open"), CHANGE("change");

    private final String value;

    BusinessTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
