// Replacement of the common treasury layer: account classes of bank accounts (acctclassify).
package kd.tmc.fbp.common.enums;

public enum AcctClassifyEnum {
    INNER_ACCOUNT("I"), BANK_ACCOUNT("B");

    private final String value;

    AcctClassifyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
