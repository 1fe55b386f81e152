/*
 * Holds the receiver fee-payer code and a static check that tests a raw field value against it.
 */
package kd.tmc.ifm.enums;

/**
 * 手续费承担方：收款方
 */
public enum FeePayerEnum {
    REC("rec");

    private final String value;

    FeePayerEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否收款方承担
     */
    public static boolean isRec(String value) {
        // The comparison starts from the constant, so a null argument returns false instead of
        // throwing.
        return REC.value.equals(value);
    }
}
