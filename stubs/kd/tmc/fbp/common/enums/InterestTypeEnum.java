// Replacement of the common treasury layer: interest types of loans and products (interesttype, ratetype): fixed, floating, agreed.
package kd.tmc.fbp.common.enums;

public enum InterestTypeEnum {
    FIXED("fixed"), FLOAT("float"), AGREE("agree");

    private final String value;

    InterestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
