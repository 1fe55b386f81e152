/*
 * Handles the loan bill list's interest settlement and repayment push. For settlement, the
 * selected bills are reloaded keeping only audited ones in a paid-out draw type. They must share
 * one settlement center and agree on the creditor org's pay-by-plan parameter, and are then
 * serialized into a modal navigation form. When that form returns data, the batch interest bill
 * opens in a new tab, and closing that tab refreshes the list. The repayment push checks the
 * not-repaid amount of the first selected bill's contract.
 */
package kd.tmc.ifm.formplugin.loanbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.ifm.enums.DrawTypeEnum;
import kd.tmc.ifm.helper.IfmSysParamHelper;
import kd.tmc.ifm.resource.IfmBizResource;

public class IfmLoanBillList extends AbstractTmcListPlugin  {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if ("push2bankinstbill".equals(operate.getOperateKey())) {
            args.setCancel(true);
            // The standard operation is cancelled unconditionally. Eligibility is enforced in
            // getLoanBills, which throws when no selected bill qualifies.
            openIntBatchEdit();
        }else if("push2repaybill".equals(operate.getOperateKey())){
            IListView listview = (IListView)this.getView();
            ListSelectedRowCollection selectedRows = listview.getSelectedRows();
            // Only the first selected row's contract is checked for a not-repaid amount.
            DynamicObject loanBillDO = TmcDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(),"cfm_loanbill","loancontractbill");
            DynamicObject loancontractbill = loanBillDO.getDynamicObject("loancontractbill");
            IfmBizResource ifmBizResource = new IfmBizResource();
            DynamicObject contractBill = TmcDataServiceHelper.loadSingle("cfm_loancontractbill","notrepayamount",
                    new QFilter[]{new QFilter("id","=", loancontractbill.getPkValue())});
            BigDecimal notRepayAmount = contractBill.getBigDecimal("notrepayamount");
            if(EmptyUtil.isEmpty(notRepayAmount)){
                this.getView().showTipNotification(ifmBizResource.getUnRepayAmtIsNotNull());
                args.setCancel(true);
            }
        }
    }

    protected void openIntBatchEdit() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setFormId("cfm_navigate_addnew");
        DynamicObject[] loanBills = this.getLoanBills();
        String dJson = DynamicObjectSerializeUtil.serialize(loanBills, EntityMetadataCache.getDataEntityType("ifm_loanbill"));
        // Bills are loaded first, then the pay-by-plan check and the settlement center check run.
        // Any TmcBizException from these aborts before the form is shown.
        boolean isPayIntByPlan = this.isPayIntByPlan(loanBills);
        parameter.setCustomParam("loanbill", dJson);
        parameter.setCustomParam("settlecenter", this.getSettleCenter(loanBills).getLong("id"));
        parameter.setCustomParam("loanInt", true);
        parameter.setCustomParam("fromLoanBill", true);
        parameter.setCustomParam("isPayIntByPlan", isPayIntByPlan);
        parameter.setCustomParam("formid", "ifm_intbill_batch_loan");
        parameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_FILTER"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss sc = new StyleCss();
        sc.setHeight("340px");
        parameter.getOpenStyle().setInlineStyleCss(sc);
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (StringUtils.equals("CLOSE_BAKE_KEY_FILTER", evt.getActionId()) && null != evt.getReturnData()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setFormId("ifm_intbill_batch_loan");
            parameter.setCustomParam("navparam", evt.getReturnData());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_EXIST"));
            this.getView().showForm(parameter);
        } else if (StringUtils.equals("CLOSE_BAKE_KEY_EXIST", evt.getActionId())) {
            // Reached when the batch interest tab opened above closes, so the list shows the
            // bills' updated state.
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        }
    }

    protected DynamicObject[] getLoanBills() {
        // Selected ids that fail the status or draw type conditions are silently dropped. Example:
        // with three selected and one unaudited, two bills are loaded.
        QFilter filter = new QFilter("id", "in", this.getSelectedIdList().toArray());
        filter = filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        filter = filter.and(new QFilter("drawtype", "in", Arrays.asList(DrawTypeEnum.DRAWED.getValue(), DrawTypeEnum.PARTPAYMENT.getValue(), DrawTypeEnum.ALLPAYMENT.getValue())));
        // settlecenter and creditorg are loaded because getSettleCenter and isPayIntByPlan read
        // them.
        String selects = "id, currency, org, loancontractbill, contractno, billno, name, settlecenter, creditorg";
        DynamicObject[] loanBills = TmcDataServiceHelper.load("ifm_loanbill", selects, filter.toArray());
        if (loanBills.length <= 0) {
            String message = ResManager.loadKDString("已放款或已部分收回或已还清的放款单可以操作结息",
                    "IfmLoanBillEdit_0", "tmc-ifm-formplugin");
            throw new TmcBizException(TmcErrorCode.COMMON, new Object[]{message});
        } else {
            return loanBills;
        }
    }

    protected DynamicObject getSettleCenter(DynamicObject[] loanBills) {
        // Bills are grouped by settlement center id, so bills must share one settlement center
        // to be settled together.
        Collection<DynamicObject> settleCenters = Arrays.stream(loanBills).map((v) -> {
            return v.getDynamicObject("settlecenter");
        }).collect(Collectors.toMap(DynamicObject::getPkValue, v -> v, (a, b) -> a)).values();
        if (settleCenters.size() > 1) {
            String message = ResManager.loadKDString("请选择一个结算中心数据进行结息处理", "IfmLoanBillList_0",
                    "tmc-ifm-formplugin");
            throw new TmcBizException(TmcErrorCode.COMMON, new Object[]{message});
        } else {
            // Exactly one distinct center remains here whenever bills were loaded, and it supplies
            // the id passed to the navigation form.
            return settleCenters.iterator().next();
        }
    }

    private boolean isPayIntByPlan(DynamicObject[] loanBills) {
        // Collects the ids of bills whose creditor org has pay-by-plan switched on.
        List<Long> ids = new ArrayList<>(loanBills.length);
        for (DynamicObject loanBill : loanBills) {
            boolean isPayIntByPlan = this.isPayIntByPlan(loanBill);
            if (isPayIntByPlan) {
                ids.add(loanBill.getLong("id"));
            }
        }
        // A mix of settings is rejected. Example: three bills with two on throws, none on returns
        // false, and all three on returns true.
        if (ids.size() > 0 && ids.size() < loanBills.length) {
            String message = ResManager.loadKDString("所选单据债权人组织的按付息计划付息的参数不一致，不能批量结息。", "IfmLoanBillList_2", "tmc-ifm-formplugin");
            throw new TmcBizException(TmcErrorCode.COMMON, new Object[]{message});
        } else {
            return ids.size() == loanBills.length;
        }
    }

    /**
     * Same rule as on the edit form: no creditor org means false, otherwise the CFM parameter
     * cfm012 for that org decides.
     */
    private boolean isPayIntByPlan(DynamicObject loanBill) {
        DynamicObject org = loanBill.getDynamicObject("creditorg");
        if (EmptyUtil.isEmpty(org)) {
            return false;
        } else {
            return IfmSysParamHelper.getAppBoolParameter(TmcAppEnum.CFM.getId(), org.getLong("id"), "cfm012");
        }
    }
}
