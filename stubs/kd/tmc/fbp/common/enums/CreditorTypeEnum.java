// Replacement of the common treasury layer: creditor types of loans (creditortype): a settle center.
package kd.tmc.fbp.common.enums;

public enum CreditorTypeEnum {
    SETTLECENTER("settlecenter");

    private final String value;

    CreditorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
