/*
 * Maps four settlement-method categories to digit-string codes, with checks that group bank and
 * commercial acceptance drafts and single out cheques and promissory notes.
 */
package kd.tmc.ifm.enums;

/**
 * 结算方式类别（settlementtype）：银行承兑汇票、商业承兑汇票、支票、本票
 */
public enum SettleMentTypeEnum {
    BANK_ACCEPTANCE("1"), BUSINESS_ACCEPTANCE("2"), CHECK("5"), PROMISSORY("6");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否银行承兑或商业承兑汇票
     */
    public static boolean isBankOrBusiness(String value) {
        // Matches code 1 or 2 only, so cheques and promissory notes return false and are tested by
        // the methods below.
        return BANK_ACCEPTANCE.value.equals(value) || BUSINESS_ACCEPTANCE.value.equals(value);
    }

    /**
     * 是否支票
     */
    public static boolean isCheck(String value) {
        return CHECK.value.equals(value);
    }

    /**
     * 是否本票
     */
    public static boolean isPromissory(String value) {
        // Like the other checks, a null or unknown code returns false.
        return PROMISSORY.value.equals(value);
    }
}
