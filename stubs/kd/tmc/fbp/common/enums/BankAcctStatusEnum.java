// Replacement of the common treasury layer: statuses of bank accounts (acctstatus).
package kd.tmc.fbp.common.enums;

public enum BankAcctStatusEnum {
    NORMAL("normal"), CLOSED("closed");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
