// Replacement of the common treasury layer: account directions of bank accounts (accttype): receipts only, payments only.
package kd.tmc.fbp.common.enums;

public enum AcctTypeEnum {
    IN("in"), OUT("out");

    private final String value;

    AcctTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
