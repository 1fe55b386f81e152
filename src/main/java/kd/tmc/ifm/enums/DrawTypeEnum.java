/*
 * Maps the five drawdown states of a loan release bill to their stored string codes, which callers
 * read through getValue.
 */
package kd.tmc.ifm.enums;

/**
 * 放款单放款状态：放款中、已放款、部分还款、已还清、已结清
 */
public enum DrawTypeEnum {
    DRAWING("drawing"), DRAWED("drawed"), PARTPAYMENT("partpayment"), ALLPAYMENT("allpayment"), CLOSEOUT("closeout");

    private final String value;

    DrawTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
