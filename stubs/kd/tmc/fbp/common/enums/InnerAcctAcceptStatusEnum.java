// Replacement of the common treasury layer: statuses of inner account acceptance bills (businessstatus): waiting, backed.
package kd.tmc.fbp.common.enums;

public enum InnerAcctAcceptStatusEnum {
    WAIT("A"), BACKED("B");

    private final String value;

    InnerAcctAcceptStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
