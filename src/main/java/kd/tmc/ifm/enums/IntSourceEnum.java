/*
 * Maps the two interest sources, inner account and accounting subject, to their stored string
 * codes.
 */
package kd.tmc.ifm.enums;

/**
 * 利息来源（intsource）：内部账户、会计科目（与计息对象的数据来源 datasource 同码）
 */
public enum IntSourceEnum {
    INNERACCT("inneracct"), ACCOUNTVIEW("account");

    private final String value;

    IntSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
