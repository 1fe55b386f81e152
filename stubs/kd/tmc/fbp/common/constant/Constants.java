// Replacement of the common treasury layer: shared constants.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {
    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal ONE_HUNDRED_THOUSAND = new BigDecimal(100000);
}
