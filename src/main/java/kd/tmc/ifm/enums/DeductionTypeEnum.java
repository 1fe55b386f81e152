/*
 * Maps the four deduction kinds to the lowercase string codes stored on bills, which callers
 * compare with through getValue.
 */
package kd.tmc.ifm.enums;

/**
 * 扣款类型：扣款、代理扣款、中心代付、中心退款
 */
public enum DeductionTypeEnum {
    DEDUCTION("deduction"), AGENT_DEDUCTION("agentdeduction"), CENTER_AGENT("centeragent"), CENTER_REFUND("centerrefund");

    private final String value;

    DeductionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
