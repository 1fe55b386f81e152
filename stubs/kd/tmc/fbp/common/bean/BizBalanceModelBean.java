// Replacement of the common treasury layer: a balance read from the balance model.
package kd.tmc.fbp.common.bean;

import java.math.BigDecimal;

public class BizBalanceModelBean {
    private final BigDecimal amount;

    public BizBalanceModelBean(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
