// Replacement of the common treasury layer: repayment ways of loans (repaymentway): principal at maturity or by stages, interest by period or at maturity, equal instalments, custom.
package kd.tmc.fbp.common.enums;

public enum RepaymentWayEnum {
    bqhblsbq("bqhblsbq"), dqhblsbq("dqhblsbq"), debx("debx"), debj("debj"), dbdx("dbdx"), dqhbdqhx("dqhbdqhx"),
    bqhbdqhx("bqhbdqhx"), zdyhk("zdyhk");

    private final String value;

    RepaymentWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
