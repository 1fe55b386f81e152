/*
 * Checks whether a transaction handling bill may proceed, returning an empty string when it can
 * and a localized reason when it cannot. The bill is read by id with one query. Message 0 covers a
 * missing id or bill, or the wrong bill, payment or transaction state. Message 1 covers only a
 * wrong settlement type.
 */
package kd.tmc.ifm.formplugin.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.SettleMentTypeEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.formplugin.resource.IfmFormResourceEnum;

public class TransHandleBillHelper {
    public static String getCheckCdmMsg(long id) {
        // An id that EmptyUtil treats as empty is rejected before any query is run.
        if (EmptyUtil.isEmpty(id)) {
            return IfmFormResourceEnum.TransHandleBillHelper_0.loadKDString();
        }
        //校验单据状态已审核，支付状态为等待支付，交易业务为代理付款，结算方式为银行转账或业务承兑
        DynamicObject billObj = QueryServiceHelper.queryOne("ifm_transhandlebill", "billstatus,paidstatus,transtype,settletype.settlementtype settlementtype", new QFilter[]{new QFilter("id", "=", id)});
        if (EmptyUtil.isEmpty(billObj)){
            return IfmFormResourceEnum.TransHandleBillHelper_0.loadKDString();
        }
        // All three must hold: audited, waiting to be paid, and an agent payment; failing any one
        // gives the same message.
        if ( !(BillStatusEnum.isAudit(billObj.getString("billstatus"))
                && TransBillPaidStatusEnum.isWaiting(billObj.getString("paidstatus"))
                && TransTypeEnum.isAgentPay(billObj.getString("transtype")))){
            return IfmFormResourceEnum.TransHandleBillHelper_0.loadKDString();
        }
        String settlementType = billObj.getString("settlementtype");
        if (!SettleMentTypeEnum.isBankOrBusiness(settlementType)) {
            return IfmFormResourceEnum.TransHandleBillHelper_1.loadKDString();
        }
        // An empty string, not null, signals that every check passed.
        return "";
    }
}
