// Replacement of the common treasury layer: the treasury applications by number (getValue) and id (getId).
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    IFM("ifm"), CFM("cfm");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getId() {
        return value;
    }
}
