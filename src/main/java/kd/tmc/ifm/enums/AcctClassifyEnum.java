/*
 * Holds the single classification code that marks an account as internal; callers read it through
 * getValue.
 */
package kd.tmc.ifm.enums;

/**
 * 账户分类（acctclassify）：内部账户（与公共层账户分类同码）
 */
public enum AcctClassifyEnum {
    INNER_ACCOUNT("I");

    private final String value;

    AcctClassifyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
