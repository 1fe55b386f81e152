/*
 * Holds the four freeze and thaw type codes of an inner account, with static checks that classify
 * a raw type string. Each check compares from the constant side, so null or unknown input yields
 * false.
 */
package kd.tmc.ifm.enums;

/**
 * 内部账户冻结类型：账户冻结、金额冻结、账户解冻、金额解冻
 */
public enum InnerAccountFrozenTypeEnum {
    ACCOUNT_FROZEN("account_frozen"), AMOUNT_FROZEN("amount_frozen"),
    ACCOUNT_THAW("account_thaw"), AMOUNT_THAW("amount_thaw");

    private final String value;

    InnerAccountFrozenTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 金额冻结或金额解冻：需要录入冻结金额
     */
    public static boolean isAmountType(String frozenType) {
        // Both amount freezes and amount thaws count here, while account freeze and account thaw
        // do not.
        return AMOUNT_FROZEN.value.equals(frozenType) || AMOUNT_THAW.value.equals(frozenType);
    }

    /**
     * 是否为账户冻结
     */
    public static boolean isAccountFrozen(String frozenType) {
        // Only the account-freeze code matches, so account thaw returns false.
        return ACCOUNT_FROZEN.value.equals(frozenType);
    }

    /**
     * 是否为金额冻结
     */
    public static boolean isAmountFrozen(String frozenType) {
        return AMOUNT_FROZEN.value.equals(frozenType);
    }
}
