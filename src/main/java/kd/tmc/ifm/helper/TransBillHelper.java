/*
 * Static, stateless helpers for transaction bills. They filter an operation result down to its
 * error entries and convert an amount to local currency by quotation style. They also read two
 * flags: one from an org's ifm app parameter, the other from a payment identity plus a deduction
 * type.
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.ifm.enums.DeductionTypeEnum;

/**
 * 交易类单据公共方法：操作错误信息、本位币金额折算、是否本币汇率、是否被动付款
 */
public class TransBillHelper {

    /** 应用参数：按本币汇率折算 */
    private static final String PARAM_BASECURRENCYRATE = "isbasecurrencyrate";

    /** 汇率报价方式：间接标价 */
    private static final String QUOTATION_INDIRECT = "1";

    /** 支付标识类型：被动付款 */
    private static final String PAYMENT_IDENTIFY_PASSIVE = "1";

    /**
     * 操作结果中的错误信息
     */
    public static List<IOperateInfo> getErrorInfos(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().filter(info -> info instanceof OperateErrorInfo)
                .collect(Collectors.toList());
    }

    /**
     * 本位币金额：直接标价为金额乘汇率，间接标价为金额除以汇率，按精度四舍五入；金额为空时为0
     */
    public static BigDecimal getLocalAmt(BigDecimal amount, BigDecimal rate, String quotation, int scale) {
        // A null amount returns zero before the rate is used, so the rate may be null in that
        // case.
        if (amount == null) {
            return BigDecimal.ZERO;
        }
        // Quotation "1" divides, and any other value, null included, multiplies: amount 100 at
        // rate 7.2 and scale 2 gives 13.89 indirect and 720.00 direct; a zero rate throws on the
        // indirect branch.
        return QUOTATION_INDIRECT.equals(quotation) ? amount.divide(rate, scale, RoundingMode.HALF_UP)
                : amount.multiply(rate).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * 结算组织是否按本币汇率折算（决定汇率字段的显示与必录）
     */
    public static boolean isBaseCurrencyRate(Long orgId) {
        // A null org gives false without reading the parameter.
        return orgId != null && IfmSysParamHelper.getAppBoolParameter("ifm", orgId, PARAM_BASECURRENCYRATE);
    }

    /**
     * 是否被动付款：中心代付且支付标识为被动付款
     */
    public static boolean isPassivePay(DynamicObject paymentIdentify, String deductionType) {
        // A null identity gives false before its type is read.
        return paymentIdentify != null && DeductionTypeEnum.CENTER_AGENT.getValue().equals(deductionType)
                && PAYMENT_IDENTIFY_PASSIVE.equals(paymentIdentify.getString("type"));
    }
}
