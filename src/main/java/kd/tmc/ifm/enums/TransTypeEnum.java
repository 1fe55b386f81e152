/*
 * Lists the agent payment, linked payment and bank deduction transaction codes, with checks that
 * take a raw field value.
 */
package kd.tmc.ifm.enums;

/**
 * 交易类型：代理付款、联动支付、银行代扣。判断方法接收字段原值（可为空）
 */
public enum TransTypeEnum {
    AGENTPAY("agentpay"), LINKAGEPAY("linkagepay"), BANKDEDUCTION("bankdeduction");

    private final String value;

    TransTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否代理付款
     */
    public static boolean isAgentPay(Object value) {
        // String.equals returns false for null or for any non-String argument, so a raw field
        // object can be passed without a cast.
        return AGENTPAY.value.equals(value);
    }

    /**
     * 是否联动支付
     */
    public static boolean isLinkagePAY(Object value) {
        return LINKAGEPAY.value.equals(value);
    }

    /**
     * 是否银行代扣
     */
    public static boolean isBankDeduction(Object value) {
        return BANKDEDUCTION.value.equals(value);
    }
}
