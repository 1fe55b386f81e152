package kd.tmc.ifm.model;

import java.math.BigDecimal;

/**
 * 大额资金监控
 */
public class LargeFundMonitorProp {

    /** 大额标准：一百万 */
    public static final BigDecimal MILLION = new BigDecimal("1000000");
}
