/*
 * Drives the loan bill edit form: it limits which repayment accounts can be picked, keeps the
 * repayment account in step with the loan account and currency, and rebuilds the abstract text
 * when the date, amount or contract number change. Two operations are gated in beforeDoOperation.
 * Interest settlement ("push2bankinstbill") is replaced by a modal navigation form built in
 * openIntBatchEdit, and closedCallBack then opens the batch interest bill in a new tab. The
 * repayment push is stopped when the linked contract's not-repaid amount is empty.
 */
package kd.tmc.ifm.formplugin.loanbill;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.DrawTypeEnum;
import kd.tmc.ifm.helper.IfmSysParamHelper;
import kd.tmc.ifm.resource.IfmBizResource;

public class IfmLoanBillEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Only the repayacctbank field is hooked, so beforeF7Select is reached only for that
        // selector and its switch needs no other case.
        BasedataEdit repayAcctBank = this.getControl("repayacctbank");
        repayAcctBank.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        switch (key) {
            case "repayacctbank":
                repayAcctBankFilter(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 还款账户只能选择组织下、合同币种、结算中心开立的账户
     */
    private void repayAcctBankFilter(BeforeF7SelectEvent evt) {
        // The filter below dereferences org, currency and settlement center without null checks, so
        // the selector is cancelled unless the contract number and these are all filled in.
        if (!TmcViewInputHelper.checkMustInput(getView(), getModel(), false, new String[]{"contractbillno", "org", "currency", "settlecenter"})) {
            evt.setCancel(true);
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject settlecenter = (DynamicObject) this.getModel().getValue("settlecenter");
        // The three conditions are ANDed. The account's currency entry must equal the bill
        // currency, the account must belong to the org by the helper's rule, and its bank must be
        // the settlement center. Example: org 100, currency CNY and center S leave only org 100's
        // CNY accounts opened at S.
        QFilter filter = new QFilter("currency.fbasedataid", "=", currency.getPkValue());
        QFilter acctFilter = TmcAccountHelper.getAccountBankFilterByOrg(org.getLong("id"));
        filter.and(acctFilter);
        filter.and(new QFilter("bank.id", "=", settlecenter.getPkValue()));
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        // The filter is added to the selector's existing list filters, so it narrows them rather
        // than replacing them.
        sp.getListFilterParameter().getQFilters().add(filter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        switch (propName) {
            case "bizdate":
            case "drawamount":
            case "contractbillno":
                // setLoanAbstract reads all three fields fresh from the model, so the order in
                // which the user edits them does not matter.
                setLoanAbstract();
                break;
            case "currency":
                // 币种改变，需要清空还款账号
                loanCurrencyChg(e);
                break;
            case "loaneracctbank":
                // 增加默认填写其还款账户的账号
                DynamicObject loanAcctBank = (DynamicObject) e.getChangeSet()[0].getNewValue();
                DynamicObject repayAcctBank = (DynamicObject) this.getModel().getValue("repayacctbank");
                if (EmptyUtil.isNoEmpty(loanAcctBank) && EmptyUtil.isEmpty(repayAcctBank)) {
                    this.getModel().setValue("repayacctbank", loanAcctBank);
                }
                break;
            default:
                break;
        }

    }


    /**
     * 币种必填，更改后，判断币种是否存在修改的情况；存在修改的情况，同时新币种与合同币种不相等，清空还款账号；
     */
    private void loanCurrencyChg(PropertyChangedArgs e) {
        // Only the first change row is read, since the change comes from a single header field.
        DynamicObject currency = (DynamicObject) e.getChangeSet()[0].getNewValue();
        DynamicObject oldCurrency = (DynamicObject) e.getChangeSet()[0].getOldValue();
        DynamicObject contractcny = (DynamicObject) this.getModel().getValue("contractcny");
        // All three values must be non-null and the primary key must actually change. Example: old
        // CNY, new USD, contract CNY gives a changed currency that differs from the contract, so
        // the account is cleared. Old USD, new CNY, contract CNY keeps it. A first-time selection
        // (old null) never clears it.
        boolean isDiffCurrency = currency != null && contractcny != null && oldCurrency != null
                && !currency.getPkValue().equals(oldCurrency.getPkValue());
        if (isDiffCurrency && !(currency.getPkValue().equals(contractcny.getPkValue()))) {
            this.getModel().setValue("repayacctbank", null);
        }
    }

    /**
     * 填充摘要
     */
    private void setLoanAbstract() {
        // The abstract is only rewritten while the form is editable and the bill is still in the
        // saved status, so bills in any other status keep their text.
        if (OperationStatus.VIEW == this.getView().getFormShowParameter().getStatus() || !BillStatusEnum.SAVE.getValue().equals(this.getModel().getValue("billstatus"))) {
            return;
        }
        String contractbill = (String) this.getModel().getValue("contractbillno");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // bizdate is rendered as yyyy-MM-dd, for example 2-digit month and day, for the abstract.
        String loandate = sdf.format(this.getModel().getValue("bizdate"));
        String currency = this.getModel().getDataEntity().getString("currency.sign");
        BigDecimal drawamount = (BigDecimal) this.getModel().getValue("drawamount");
        String drawamountStr = "";
        if (drawamount != null) {
            // The amount is scaled to the currency's amount precision and printed without exponent
            // notation. Example: 1000.5 with precision 2 becomes "1000.50". A null amount leaves
            // the amount part empty.
            drawamountStr = drawamount.setScale(this.getModel().getDataEntity().getInt("currency.amtprecision")).toPlainString();
        }
        // The four positional arguments are the contract bill number, the date, the currency sign
        // and the amount string, in that order.
        this.getModel().setValue("abstract", String.format(ResManager.loadKDString("合同单据号%1$s %2$s放款%3$s%4$s", "IfmLoanBillEdit_1", "tmc-ifm-formplugin"),
                contractbill, loandate, currency, drawamountStr));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if ("push2bankinstbill".equals(operate.getOperateKey())) {
            // The standard operation is always cancelled here. When the bill is audited and its
            // draw type is neither DRAWING nor CLOSEOUT, the plugin opens its own navigation form
            // instead.
            args.setCancel(true);
            String billStatus = (String) this.getModel().getValue("billstatus");
            String drawType = (String) this.getModel().getValue("drawtype");
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)
                    || DrawTypeEnum.DRAWING.getValue().equals(drawType)
                    || DrawTypeEnum.CLOSEOUT.getValue().equals(drawType)) {
                String message = ResManager.loadKDString("已放款或已部分收回或已还清的放款单可以操作结息",
                        "IfmLoanBillEdit_0", "tmc-ifm-formplugin");
                this.getView().showErrorNotification(message);
                return;
            }
            openIntBatchEdit();
        } else if ("push2repaybill".equals(operate.getOperateKey())) {
            DynamicObject loancontractbill = (DynamicObject) this.getModel().getValue("loancontractbill");
            IfmBizResource ifmBizResource = new IfmBizResource();
            // Only notrepayamount of the linked loan contract is loaded. The push is cancelled
            // when that amount is empty as judged by EmptyUtil.
            DynamicObject contractBill = TmcDataServiceHelper.loadSingle("cfm_loancontractbill", "notrepayamount",
                    new QFilter[]{new QFilter("id", "=", loancontractbill.getPkValue())});
            BigDecimal notRepayAmount = contractBill.getBigDecimal("notrepayamount");
            if (EmptyUtil.isEmpty(notRepayAmount)) {
                this.getView().showTipNotification(ifmBizResource.getUnRepayAmtIsNotNull());
                args.setCancel(true);
            }
        }
    }

    protected void openIntBatchEdit() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setFormId("cfm_navigate_addnew");
        // The current bill is serialized with ifm_loanbill metadata and handed over as JSON, so
        // the navigation form gets a snapshot rather than the live model.
        String dJson = DynamicObjectSerializeUtil.serialize(new DynamicObject[]{this.getModel().getDataEntity()}, EntityMetadataCache.getDataEntityType("ifm_loanbill"));
        boolean isPayIntByPlan = this.isPayIntByPlan(this.getModel().getDataEntity());
        parameter.setCustomParam("loanbill", dJson);

        DynamicObject settleCenter = (DynamicObject) this.getModel().getValue("settlecenter");
        parameter.setCustomParam("settlecenter", settleCenter.getLong("id"));
        parameter.setCustomParam("loanInt", true);
        parameter.setCustomParam("fromLoanBill", true);
        parameter.setCustomParam("isPayIntByPlan", isPayIntByPlan);
        parameter.setCustomParam("formid", "ifm_intbill_batch_loan");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // This action id ties the modal's close to closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_FILTER"));
        StyleCss sc = new StyleCss();
        sc.setHeight("340px");
        parameter.getOpenStyle().setInlineStyleCss(sc);
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The batch interest bill opens only when the navigation form returns data, which is
        // passed on as navparam. Closing without data opens nothing.
        if (StringUtils.equals("CLOSE_BAKE_KEY_FILTER", evt.getActionId()) && null != evt.getReturnData()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setFormId("ifm_intbill_batch_loan");
            parameter.setCustomParam("navparam", evt.getReturnData());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_EXIST"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * A bill without a creditor org counts as not paying interest by plan. Otherwise the CFM app's
     * boolean parameter cfm012 for that org decides.
     */
    private boolean isPayIntByPlan(DynamicObject loanBill) {
        DynamicObject org = loanBill.getDynamicObject("creditorg");
        if(EmptyUtil.isEmpty(org)){
            return false;
        }
        return IfmSysParamHelper.getAppBoolParameter(TmcAppEnum.CFM.getId(), org.getLong("id"),"cfm012");
    }
}
