/*
 * Holds the single-rate and progressive interest method codes, with a check that accepts a raw
 * field value.
 */
package kd.tmc.ifm.enums;

/**
 * 计息方式（interestway）：单一利率、累进计息（按金额范围分段，各段按本段利率计息）
 */
public enum InterestWayEnum {
    SINGLE("single"), PROGRESSION("progression");

    private final String value;

    InterestWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否累进计息
     */
    public static boolean isProgression(Object interestWay) {
        // Takes any object and compares its toString, so a stored field value can be passed
        // directly; null yields false.
        return interestWay != null && PROGRESSION.value.equals(interestWay.toString());
    }
}
