/*
 * Lists the three interest object kinds stored in biztype; interest calculation filters
 * bank-account objects by BANKACCT.
 */
package kd.tmc.ifm.enums;

/**
 * 计息对象类型（biztype）：内部账户、外部（会计科目）、银行账户
 */
public enum IntObjectTypeEnum {
    INTERNAL("internal"), EXTERNAL("external"), BANKACCT("bankacct");

    private final String value;

    IntObjectTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
