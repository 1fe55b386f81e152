/*
 * Holds the validation and tip messages of the inner finance bills. Each static method passes a
 * Chinese text with its own key and the resource project tmc-ifm-formplugin to
 * ResManager.loadKDString and returns the result.
 */
package kd.tmc.ifm.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 内部金融业务提示信息
 */
public class IfmBizResource {

    public IfmBizResource() {
    }

    public static String checkLimitClauseExplain() {
        return ResManager.loadKDString("勾选了限制性条款，请填写限制性条款说明。", "IfmBizResource_0", "tmc-ifm-formplugin");
    }

    public static String checkSignDateAndStartDate() {
        return ResManager.loadKDString("签约日期不能晚于起始日期。", "IfmBizResource_1", "tmc-ifm-formplugin");
    }

    public static String checkEndDateAndStartDate() {
        return ResManager.loadKDString("起始日期不能晚于到期日期。", "IfmBizResource_2", "tmc-ifm-formplugin");
    }

    public static String checkContractNo() {
        return ResManager.loadKDString("合同编号已存在，请修改。", "IfmBizResource_3", "tmc-ifm-formplugin");
    }

    public static String getUnRepayAmtIsNotNull() {
        return ResManager.loadKDString("借款合同未还金额为零，不能还款。", "IfmBizResource_4", "tmc-ifm-formplugin");
    }

    /**
     * Says the selected bills have no inner transaction details; TransDetailHelper shows a
     * near-identical tip under its own key.
     */
    public static String getNoDetail() {
        return ResManager.loadKDString("所选单据没有内部交易明细。", "IfmBizResource_5", "tmc-ifm-formplugin");
    }
}
