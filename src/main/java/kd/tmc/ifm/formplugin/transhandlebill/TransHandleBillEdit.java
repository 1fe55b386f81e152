/*
 * Drives the edit page of a transfer handling bill by reacting to platform form events instead of
 * being called directly. Registration adds toolbar clicks and lookup filters for the paying
 * institution and the payment account. Data binding fills in the balances, icons and
 * receiving-bank labels, and shows the payment panel only for the transfer types that need it.
 * Operation results start the follow-up steps. A refusal opens a reason dialog and completes in
 * closedCallBack under "bar_refuse". A confirmation may ask the user first and then finish in
 * confirmCallBack under "CONFIRM_PAY_CALLBACK". Field changes keep the institution category, the
 * institution and the payment account consistent with one another.
 */
package kd.tmc.ifm.formplugin.transhandlebill;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.tmc.fbp.common.bean.BizBalanceModelBean;
import kd.tmc.fbp.common.enums.BalanceTypeEnum;
import kd.tmc.fbp.common.helper.BizBalanceModelHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.PaymentChanEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.formplugin.common.ExchangeRateEdit;
import kd.tmc.ifm.helper.BankAccountBalanceHelper;
import kd.tmc.ifm.helper.TransBillHelper;

/**
 * Keeps no fields of its own; every value it reads or writes lives in the form model, so each
 * handler works from the model's current state.
 */
public class TransHandleBillEdit extends ExchangeRateEdit {

    @Override  // 监听
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar operations on "tbmain" then reach afterDoOperation, where the operation key
        // selects the follow-up step.
        this.addItemClickListeners("tbmain");
        // The lookup listeners are attached once here but read the model when the selector opens,
        // so each list reflects the category, institution and currency chosen at that moment.
        setFinOrgF7Filter();
        setFinAccF7Filter();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        // The operation key comes from the event source; keys that the switch does not list leave
        // the page unchanged.
        AbstractOperate op = (AbstractOperate) arg.getSource();
        String key = op.getOperateKey();

        switch(key) {
            case "refuse":  // 操作 - 退单 回调
                // Refusal continues only if the operation succeeded. The paid status is checked
                // before the bill status, so an already refused bill gets the "already refused"
                // tip even when it is not in save status.
                if(!arg.getOperationResult().isSuccess())
                    return;
                String billStatus = (String)this.getModel().getValue("billstatus");
                String paidStatus = (String)this.getModel().getValue("paidstatus");
                if (paidStatus.equals(TransBillPaidStatusEnum.REFUSED.getValue())) {
                    this.getView().showTipNotification(
                           ResManager.loadKDString("已退单的单据无法再次退单。", "PayAcceptanceBillEdit_2", "tmc-ifm-formplugin", new Object[0]));
                    return;
                }
                if (!billStatus.equals(BillStatusEnum.SAVE.getValue())) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只有暂存状态的单据才能退单。", "PayAcceptanceBillEdit_3", "tmc-ifm-formplugin", new Object[0]));
                    return;
                }
                // The modal only collects a reason. The refusal itself runs in closedCallBack once
                // the dialog closes with the action id "bar_refuse".
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("ifm_payacceptance_back");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack callBack = new CloseCallBack(this, "bar_refuse");
                formShowParameter.setCloseCallBack(callBack);
                this.getView().showForm(formShowParameter);
                break;
            case "confirm":  // 操作 - 确认 回调
                if (!arg.getOperationResult().isSuccess()){
                    return;
                }
                // The full data entity is loaded so the whole bill is passed to the operation that
                // follows.
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObject ageAcc = (DynamicObject) this.getModel().getValue("agentpayeraccount");
                OperationResult result;
                //代理支付或联动支付
                String transType = dataEntity.getString("transtype");
                // Agent and linkage payments need the payment account. If that account has the
                // bank interface set, the user must agree first, and the method returns;
                // confirmpay then runs from confirmCallBack. Without the interface, confirmpay
                // runs at once. Every other transfer type runs commitifm.
                if (TransTypeEnum.isAgentPay(transType) || TransTypeEnum.isLinkagePAY(transType)) {
                    // 支付账户已开通银企接口，需用户确认后再直接进行付款确认操作
                    if (ageAcc.getBoolean("issetbankinterface")) {
                        this.getView().showConfirm(ResManager.loadKDString("支付账户已经开通银企接口，确认付款将不会发送银行指令，而直接视为付款完成，是否确认？", "TransactionBillEdit_5", "tmc-ifm-formplugin", new Object[0]),
                                MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(
                                "CONFIRM_PAY_CALLBACK", this));
                        return;
                    } else {
                        //走确认付款操作
                        result = TmcOperateServiceHelper.execOperate("confirmpay", "ifm_transhandlebill", new DynamicObject[]{dataEntity}, OperateOption.create());
                    }
                } else {
                    result = TmcOperateServiceHelper.execOperate("commitifm", "ifm_transhandlebill", new DynamicObject[]{dataEntity}, OperateOption.create());
                }

                // Both confirmpay and commitifm report success with the same text; a failure shows
                // the first detailed error that getMessage finds.
                if (result.isSuccess()){
                    this.getView().showSuccessNotification(ResManager.loadKDString("确认付款成功。", "TransactionBillEdit_7", "tmc-ifm-formplugin", new Object[0]));
                }else{
                    this.getView().showErrorNotification(getMessage(result));
                }
                break;
            // Cancelling payment only reports the result; the cancel work is done by the operation
            // itself.
            case "canclepay":
                OperationResult operationResult = arg.getOperationResult();
                if (operationResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("取消付款成功。", "TransactionBillEdit_8", "tmc-ifm-formplugin", new Object[0]));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("取消付款失败。", "TransactionBillEdit_6", "tmc-ifm-formplugin", new Object[0]));
                }
                break;
            case "viewbankpaybill":
                viewBankpayBill();
                break;
        }
    }

    private void viewBankpayBill() {
        DynamicObjectCollection bankpayBills = null;
        // An id of zero means the bill has not been saved, so no query is run and the "no related
        // bank payment bill" tip is shown.
        long billId = (long)this.getModel().getValue("id");
        if (billId > 0L) {
            // Links are found by source bill type plus source bill id on the bank payment bill,
            // not by any field on this bill.
            QFilter filter = new QFilter("srcbilltype", "=", "ifm_transhandlebill");
            filter = filter.and(new QFilter("sourcebillid", "=", billId));
            bankpayBills = QueryServiceHelper.query("bei_bankpaybill", "id", new QFilter[]{filter});
        }

        if (bankpayBills != null && bankpayBills.size() > 0) {
            BillShowParameter showParameter = new BillShowParameter();
            // When several bank payment bills match, only the first one returned is opened,
            // read-only, in a new main tab.
            showParameter.setPkId(bankpayBills.get(0).get("id"));
            showParameter.setFormId("bei_bankpaybill");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("不存在关联的银行付款单。", "TransactionBillEdit_10", "tmc-ifm-formplugin", new Object[0]));
        }
    }

    @Override  // 页面绑定完成
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置付款方信息
        setPayerInfo4Lb();
        // 设置收款方信息
        setPayeeInfo4Lb();
        String transType = (String)this.getModel().getValue("transtype");
        // The flag is true for agent pay, bank deduction and linkage pay; only those types show
        // the payment-account panel and the pay button.
        boolean isNeePay = TransTypeEnum.isAgentPay(transType) || TransTypeEnum.isBankDeduction(transType) || TransTypeEnum.isLinkagePAY(transType);
        //代理支付显示支付账户区域
        this.getView().setVisible(isNeePay, new String[]{"flexpanelap"});
        this.getView().setVisible(isNeePay, new String[]{"bar_pay"});
        //收款账户设置label值
        ((Label)this.getControl("recaccbanknametext")).setText((String)this.getModel().getValue("recaccbankname"));
        ((Label)this.getControl("recbanknumbertext")).setText((String)this.getModel().getValue("recbanknumber"));
        //初始化时，控制收款行显隐
        controlByPayaccount();
        //联动支付时修改支付账户区域标题
        setAgentFlexname(transType);
        // Runs last, after the panel visibility is set, so the balance of the current payment
        // account is filled in on every bind.
        setBankBalance();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer runs confirmpay; No or any other callback leaves the bill unchanged.
        if ("CONFIRM_PAY_CALLBACK".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            OperationResult operationResult = TmcOperateServiceHelper.execOperate("confirmpay", "ifm_transhandlebill", new DynamicObject[]{dataEntity}, OperateOption.create());
            if (operationResult.isSuccess()){
                this.getView().showSuccessNotification(ResManager.loadKDString("确认付款成功。", "TransactionBillEdit_7", "tmc-ifm-formplugin", new Object[0]));
            }else{
                this.getView().showErrorNotification(this.getMessage(operationResult));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // A null return means the dialog closed without a reason, so the bill is left unrefused.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "bar_refuse")) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            Map<String, Object> returnData = (HashMap)closedCallBackEvent.getReturnData();
            String reason = (String) returnData.get("reason");
            // Paid status, reason, date and user are written to the model first, so the entity
            // passed to refusebill carries them; on success the view is refreshed to show the
            // saved state.
            this.getModel().setValue("paidstatus", TransBillPaidStatusEnum.REFUSED.getValue());
            this.getModel().setValue("reason", reason);
            this.getModel().setValue("backdate", new Date());
            this.getModel().setValue("backuser", RequestContext.get().getUserId());
            DynamicObject dynamicObject = this.getModel().getDataEntity(true);
            OperationResult operationResult = TmcOperateServiceHelper.execOperate("refusebill", "ifm_transhandlebill", new DynamicObject[]{dynamicObject}, OperateOption.create());
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("退单成功。", "TransactionBillEdit_3", "tmc-ifm-formplugin", new Object[0]));
                this.getView().updateView();
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("退单失败。", "TransactionBillEdit_0", "tmc-ifm-formplugin", new Object[0]));
            }
        }
    }

    @Override  // 字段值改变
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();

        // Choosing a payment account fills in its financial institution and that institution's
        // category.
        if (fieldKey.equals("agentpayeraccount")) {
            // 根据支付账户回填金融机构及其类别，初始化模式下赋值以免触发联动清空支付账户
            DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
            if (newValue != null) {
                DynamicObject bankObject = newValue.getDynamicObject("bank");
                Long bankId = (Long)bankObject.getPkValue();
                QFilter qFilter = new QFilter("id", "=", bankId);
                // The institution is reloaded by id with only id and bank_cate, so its category
                // can be read from it.
                bankObject = BusinessDataServiceHelper.loadSingle("bd_finorginfo", "id,bank_cate", qFilter.toArray());
                DynamicObject bankCateObject = bankObject.getDynamicObject("bank_cate");
                // Init mode keeps these two writes from reaching the category and institution
                // branches below, which would otherwise clear the account that was just chosen.
                this.getModel().beginInit();
                this.getModel().setValue("agentfinorg", bankObject);
                this.getModel().setValue("agentfinorgcat", bankCateObject);
                this.getModel().endInit();
                // Values set in init mode are not pushed to the page on their own, so both fields
                // are refreshed explicitly.
                this.getView().updateView("agentfinorg");
                this.getView().updateView("agentfinorgcat");
            }
            // Runs whether the account was set or cleared, so the receiving-bank labels hide when
            // the account is removed.
            controlByPayaccount();
        }
        if (fieldKey.equals("agentfinorgcat")) {
            DynamicObject oldValue = (DynamicObject) changeData[0].getOldValue();
            DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
            // A null value counts as id 0, so moving from category 5 to empty compares 5 with 0,
            // and the institution and account are cleared.
            long oldId = oldValue == null ? 0L : (Long)oldValue.getPkValue();
            long newId = newValue == null ? 0L : (Long)newValue.getPkValue();
            if (oldId != newId) {
                this.getModel().setValue("agentfinorg", null);
                this.getModel().setValue("agentpayeraccount", null);
            }
        }

        if (fieldKey.equals("agentfinorg")) {
            DynamicObject oldValue = (DynamicObject) changeData[0].getOldValue();
            DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
            long oldId = oldValue == null ? 0L : (Long)oldValue.getPkValue();
            long newId = newValue == null ? 0L : (Long)newValue.getPkValue();
            // Only the account depends on the institution, so only the account is cleared here;
            // unchanged ids keep the current account.
            if (oldId != newId) {
                this.getModel().setValue("agentpayeraccount", null);
            }
        }
        switch (fieldKey) {
            case "agentpayeraccount":
                // Any change to the payment account, including clearing it, refreshes the
                // current-balance label.
                setBankBalance();
                break;
            default:
                break;
        }
    }

    /**
     * 控制收款行显隐
     */
    private void controlByPayaccount() {
        // The receiving-bank labels show only when an account is chosen, that account has the bank
        // interface set, and the payment channel equals the BEI value; otherwise they stay hidden.
        DynamicObject account = (DynamicObject)this.getModel().getValue("agentpayeraccount");
        String paymentChannel = (String)this.getModel().getValue("paymentchannel");
        boolean isBeiPay = false;
        if(EmptyUtil.isNoEmpty(account)) {
            boolean isBankInteFace = account.getBoolean("issetbankinterface");
            boolean isBei = PaymentChanEnum.BEI.getValue().equals(paymentChannel);
            isBeiPay = isBankInteFace && isBei;
        }
        this.getView().setVisible(isBeiPay, new String[]{"recaccbanknamelb", "recbanknumberlb"});
    }

    /**
     * 设置付款方信息
     */
    private void setPayerInfo4Lb() {
        // 初始图标
        String defaultUrl = "/kingdee/tmc/images/pc/icon/entrance/sky_fkf_80_80.png";
        // The default icon is set before the null checks, so it is shown even when no balance can
        // be computed.
        Image orgPic = getControl("orgpic");
        orgPic.setUrl(defaultUrl);

        DynamicObject payerAcctBankObject = (DynamicObject)this.getModel().getValue("payeracctbank");
        DynamicObject currencyObject = (DynamicObject)this.getModel().getValue("currency");
        // With no bank account or no currency, the method returns early and leaves the balance
        // label as it was.
        if (payerAcctBankObject == null || currencyObject == null)
            return;
        Long acctBankId = (Long)payerAcctBankObject.getPkValue();
        Long currencyId = (Long)currencyObject.getPkValue();
        // 生成金额格式
        String labCurrencySign = currencyObject.getString("sign");
        // The user's format gets this currency's symbol and a minimum number of decimals from its
        // amount precision; with a precision of 2, 1000 is shown with at least two decimals.
        int currencyAmtprecision = currencyObject.getInt("amtprecision");
        FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
        fobj.getCurrencyFormat().setCurrencySymbols(labCurrencySign);
        fobj.getCurrencyFormat().setMinimumFractionDigits(currencyAmtprecision);
        Format currencyFormat = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
        // 查询余额
        BizBalanceModelBean balance = BizBalanceModelHelper.getRunningBalance(
                BalanceTypeEnum.BALANCE.getValue(), acctBankId, currencyId);
        if (balance != null && balance.getAmount() != null) {
            ((Label)this.getControl("balancev"))
                    .setText(currencyFormat.format(balance.getAmount()));
        }
    }

    /**
     * 设置收款方信息
     */
    private void setPayeeInfo4Lb() {
        Image payeePic = this.getControl("payeepic");
        String defaultUrl = "/kingdee/tmc/images/pc/icon/entrance/sky_skf_80_80.png";
        payeePic.setUrl(defaultUrl);
    }

    private void setFinOrgF7Filter() {
        BasedataEdit finOrg = this.getControl("agentfinorg");
        finOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject bankCateObject = (DynamicObject)this.getModel().getValue("agentfinorgcat");
            // Without a category the institution list is not narrowed. With one, the category
            // condition is added to the filters the list already has.
            if (bankCateObject != null) {
                ListShowParameter showPara = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                showPara.getListFilterParameter().getQFilters().add(
                        new QFilter("bank_cate.id", "=", bankCateObject.get("id")));
            }
        });
    }

    private void setFinAccF7Filter() {
        BasedataEdit finAcc = this.getControl("agentpayeraccount");
        finAcc.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 按金融机构类别、金融机构和币种过滤，并排除银行类别编码为BC-9999或账户分类为I的账户
            QFilter accFilter = new QFilter("1", "=", 1);
            DynamicObject bankCateObject = (DynamicObject)this.getModel().getValue("agentfinorgcat");
            if (bankCateObject != null)
                accFilter.and(new QFilter("bank.bank_cate.id", "=", bankCateObject.get("id")));
            DynamicObject finOrg = (DynamicObject)this.getModel().getValue("agentfinorg");
            if (finOrg != null)
                accFilter.and(new QFilter("bank.id", "=", finOrg.get("id")));
            // The excluded account ids are queried again each time the selector opens.
            DynamicObjectCollection excludedAccounts = QueryServiceHelper.query("am_accountbank", "id",
                    new QFilter[] {
                            new QFilter("bank.bank_cate.number", "=", "BC-9999")
                            .or(new QFilter("acctclassify", "=", "I"))});
            List<Object> excludedAccountIds = excludedAccounts.stream().map(d -> Long.valueOf(d.getLong("id")))
                    .collect(Collectors.toList());
            accFilter.and(new QFilter("id", "not in", excludedAccountIds));
            DynamicObject currencyObject = (DynamicObject)this.getModel().getValue("currency");
            // Without a currency, the empty string is compared in place of a currency id.
            accFilter.and(new QFilter("currency.fbasedataid.id", "in",
                    (currencyObject == null) ? "" : currencyObject.getPkValue()));
            ListShowParameter showPara = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // setFilter replaces the list filter, whereas the institution selector adds to the
            // existing filters.
            showPara.getListFilterParameter().setFilter(accFilter);
        });
    }

    private void setAgentFlexname(Object transType) {
        // Only linkage pay renames the payment-account panel; other types keep the panel title
        // from the form metadata.
        if (TransTypeEnum.isLinkagePAY(transType)) {
            Map<String, Object> props = new HashMap<>(1);
            String flexCon = ResManager.loadKDString("结算中心银行账户信息", "PayAcceptanceBillEdit_1", "tmc-ifm-formplugin", new Object[0]);
            props.put("text", new LocaleString(flexCon));
            this.getView().updateControlMetadata("flexpanelap", props);
        }
    }

    /**
     * 获取更友好的提示信息
     */
    private String getMessage(OperationResult operationResult) {
        // A null result gives an empty message.
        if (operationResult == null) {
            return "";
        }
        List<IOperateInfo> errorInfos = TransBillHelper.getErrorInfos(operationResult);
        String message = operationResult.getMessage();
        // When detailed errors exist, the first one's message replaces the overall message. The
        // cast assumes that entry is an OperateErrorInfo.
        if (errorInfos.size() > 0) {
            OperateErrorInfo errorInfo = (OperateErrorInfo)errorInfos.get(0);
            message = errorInfo.getMessage();
        }
        return message;
    }

    //设置银行余额
    private void setBankBalance(){
        // Unlike setPayerInfo4Lb, this method always writes the label. It is cleared when the
        // account, org or currency is missing or when no balance is returned, so a stale balance
        // never stays after the account is removed.
        DynamicObject bankAccount = (DynamicObject)this.getModel().getValue("agentpayeraccount");
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        if (EmptyUtil.isNoEmpty(bankAccount) && EmptyUtil.isNoEmpty(org) && EmptyUtil.isNoEmpty(currency)){
            String labCurrencySign = currency.getString("sign");
            int currencyAmtprecision = currency.getInt("amtprecision");
            FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
            fobj.getCurrencyFormat().setCurrencySymbols(labCurrencySign);
            fobj.getCurrencyFormat().setMinimumFractionDigits(currencyAmtprecision);
            Format currencyFormat = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
            // The balance is looked up by the ids of the payment account, the org and the
            // currency, and shown in the same currency format that setPayerInfo4Lb builds.
            BigDecimal bankBalance = BankAccountBalanceHelper.getBankBalance(bankAccount.getLong("id"), org.getLong("id"), currency.getLong("id"));
            if (bankBalance != null){
                ((Label)this.getControl("curbalancev")).setText(currencyFormat.format(bankBalance));
            } else {
                ((Label)this.getControl("curbalancev")).setText("");
            }
        } else {
            ((Label)this.getControl("curbalancev")).setText("");
        }
    }

}
