/*
 * Drives the edit form of a payment acceptance bill: it fills display labels, derives and cascades
 * agent payment fields, and sends a bill back after the user gives a reason. Lookup filters on the
 * agent organisation, agent account and settlement type are attached once at registration, but
 * each reads the model only when its list opens, so it always uses the current category,
 * organisation, currency and account. The refuse flow takes two steps: after a successful "refuse"
 * operation a modal reason form opens, and its close callback writes the reason, date and user
 * into the bill and then runs the "backbill" operation. Field changes clear dependent fields
 * downstream, and choosing an agent account derives its bank, bank category and payment channel.
 */
package kd.tmc.ifm.formplugin.payacceptancebill;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.tmc.fbp.common.bean.BizBalanceModelBean;
import kd.tmc.fbp.common.enums.AcctClassifyEnum;
import kd.tmc.fbp.common.enums.BalanceTypeEnum;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.helper.BizBalanceModelHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.PayAcceptBizStatusEnum;
import kd.tmc.ifm.enums.PaymentChanEnum;
import kd.tmc.ifm.enums.SettleMentTypeEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.formplugin.common.ExchangeRateEdit;
import kd.tmc.ifm.helper.BankAccountBalanceHelper;

/**
 * Every override calls its super method first, so the base form's exchange-rate handling runs
 * before this class's own logic.
 */
public class PayAcceptanceBillEdit extends ExchangeRateEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
        // 设置F7过滤条件
        setFinOrgF7Filter();
        setFinAccF7Filter();
        setSettleTypeF7Filter();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据交易类型显示代理付款分组
        Object transType = this.getModel().getValue("transtype");
        // The agent payment panel is shown only for agent pay or linkage pay transaction types and
        // is hidden for all others.
        this.getView().setVisible(TransTypeEnum.isAgentPay(transType) || TransTypeEnum.isLinkagePAY(transType), "flexpanelap");
        // 设置付款人平台logo和余额数据
        setPayerInfo4Lb();
        // 设置收款人平台图片
        setPayeeInfo4Lb();
        // Relabels the panel only for linkage pay, which is one of the two types that make it
        // visible.
        setAgentFlexname(transType);
        //设置银行当前余额
        setBankBalance();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        OperationResult operationResult = arg.getOperationResult();
        AbstractOperate op = (AbstractOperate) arg.getSource();
        String key = op.getOperateKey();
        // Only "refuse" gets extra handling; every other operation key falls to the default branch
        // and does nothing.
        switch (key) {
            case "refuse": // 退单
                // A failed refuse operation stops here, so no reason dialog opens.
                if (!operationResult.isSuccess()) {
                    return;
                }
                String billStatus = (String) getModel().getValue("billstatus");
                String bizStatus = (String) getModel().getValue("bizstatus");
                // The already-refused check runs before the status check, so a refused bill shows
                // this message even when its status is not "save" either.
                if (bizStatus.equals(PayAcceptBizStatusEnum.REFUSED.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("已退单的单据无法再次退单。", "PayAcceptanceBillEdit_2", "tmc-ifm-formplugin"));
                    return;
                }
                if (!billStatus.equals(BillStatusEnum.SAVE.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有暂存状态的单据才能退单。", "PayAcceptanceBillEdit_3", "tmc-ifm-formplugin"));
                    return;
                }
                // The bill is not sent back here; closing this modal form triggers closedCallBack
                // with action id "bar_refuse", which does the send-back.
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("ifm_payacceptance_back");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack callBack = new CloseCallBack(this, "bar_refuse");
                formShowParameter.setCloseCallBack(callBack);
                this.getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "bar_refuse")) {
            // Null return data means the dialog was closed without confirming, so the bill is left
            // unchanged.
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // The dialog is expected to return a map holding the text under "reason".
            Map<String, Object> returnData = (HashMap) closedCallBackEvent.getReturnData();
            String reason = (String) returnData.get("reason");
            // These three fields are set before getDataEntity(true) so the entity passed to
            // "backbill" already carries the reason, date and user.
            this.getModel().setValue("reason", reason);
            this.getModel().setValue("backdate", new Date());
            this.getModel().setValue("backuser", RequestContext.get().getUserId());
            DynamicObject dynamicObject = this.getModel().getDataEntity(true);
            // Runs "backbill" on this one bill; on success the view is refreshed to show the new
            // state, on failure only an error is shown.
            OperationResult operationResult = TmcOperateServiceHelper.execOperate("backbill", "ifm_payacceptancebill",
                    new DynamicObject[]{dynamicObject}, OperateOption.create());
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("退单成功。", "TransactionBillEdit_3", "tmc-ifm-formplugin"));
                this.getView().updateView();
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("退单失败。", "TransactionBillEdit_0", "tmc-ifm-formplugin"));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the unsaved-change check on close, so values written by the refuse callback or
        // by field cascades do not trigger a prompt.
        e.setCheckDataChange(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        switch (fieldKey) {
            case "agentpayeraccount":
                // Derives the organisation, category and channel from the new account first, then
                // reloads the balance for that account.
                this.propChgAgentAcount((DynamicObject) changeData[0].getNewValue());
                setBankBalance();
                break;
            case "paymentchannel":
                this.propChgChannel();
                break;
            case "agentfinorgcat":
                // Cascade clear, worked through: old id 100 and new id 200 clear both the
                // organisation and the account; old null (id 0) clears nothing, so a first fill
                // keeps them; new null (id 0) with an old value also clears them.
                DynamicObject oldValue = (DynamicObject) changeData[0].getOldValue();
                DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
                long oldId = oldValue == null ? 0 : (long) oldValue.getPkValue();
                long newId = newValue == null ? 0 : (long) newValue.getPkValue();
                if (oldId != 0 && oldId != newId) {
                    this.getModel().setValue("agentfinorg", null);
                    this.getModel().setValue("agentpayeraccount", null);
                }
                break;
            case "agentfinorg":
                DynamicObject oldValue1 = (DynamicObject) changeData[0].getOldValue();
                DynamicObject newValue1 = (DynamicObject) changeData[0].getNewValue();
                long oldId1 = oldValue1 == null ? 0 : (long) oldValue1.getPkValue();
                long newId1 = newValue1 == null ? 0 : (long) newValue1.getPkValue();
                // Same rule one level down: changing or emptying a previously set organisation
                // clears only the agent account.
                if (oldId1 != 0 && oldId1 != newId1) {
                    this.getModel().setValue("agentpayeraccount", null);
                }
                break;
        }
    }

    private void propChgChannel() {
        String paymentChannel = (String) this.getModel().getValue("paymentchannel");
        // The bank name flex panel is shown only for the BEI channel.
        boolean isBei = PaymentChanEnum.BEI.getValue().equals(paymentChannel);
        this.getView().setVisible(isBei, "recaccbanknameflex1");
    }

    /**
     * Channel rule: if bank interface is set, BEI wins even when open bank is also set; otherwise
     * open bank gives ONLINEBANK; if neither is set, COUNTER is used.
     */
    private void propChgAgentAcount(DynamicObject newValue) {
        if (newValue != null) {
            boolean isSetBankInterface = newValue.getBoolean("issetbankinterface");
            boolean isOpenBank = newValue.getBoolean("isopenbank");
            String chanNel = PaymentChanEnum.COUNTER.getValue();
            if (isSetBankInterface) {
                chanNel = PaymentChanEnum.BEI.getValue();
            } else if (isOpenBank) {
                chanNel = PaymentChanEnum.ONLINEBANK.getValue();
            }

            // The account's bank reference is reloaded from bd_finorginfo with only id and
            // bank_cate, so that the bank category can be read from it.
            DynamicObject bankObject = newValue.getDynamicObject("bank");
            Long bankId = (Long) bankObject.getPkValue();
            QFilter qFilter = new QFilter("id", "=", bankId);
            bankObject = BusinessDataServiceHelper.loadSingle("bd_finorginfo", "id,bank_cate", qFilter.toArray());
            DynamicObject bankCateObject = bankObject.getDynamicObject("bank_cate");

            // Init mode suppresses change events, so the agentfinorg and agentfinorgcat branches
            // in propertyChanged do not clear the account the user just chose.
            this.getModel().beginInit();
            this.getModel().setValue("agentfinorg", bankObject);
            this.getModel().setValue("agentfinorgcat", bankCateObject);
            this.getModel().endInit();
            // Set after endInit so that its change event fires and propChgChannel updates the
            // panel's visibility.
            this.getModel().setValue("paymentchannel", chanNel);
            // The two fields were set in init mode, so they are refreshed on screen explicitly.
            this.getView().updateView("agentfinorg");
            this.getView().updateView("agentfinorgcat");
        }
    }


    /**
     * 设置付款人平台logo和余额数据
     */
    private void setPayerInfo4Lb() {
        // The default logo is set before the null check, so the image always gets a URL even when
        // the balance cannot be looked up.
        String defaultUrl = "/kingdee/tmc/images/pc/icon/entrance/sky_fkf_80_80.png";
        Image orgPic = this.getControl("orgpic");
        orgPic.setUrl(defaultUrl);
        DynamicObject payerAcctBankObject = (DynamicObject) this.getModel().getValue("payeracctbank");
        DynamicObject currencyObject = (DynamicObject) this.getModel().getValue("currency");
        if (payerAcctBankObject == null || currencyObject == null) {
            return;
        }
        // Both ids key the running balance query, which uses the BALANCE balance type.
        Long acctBankId = (Long) payerAcctBankObject.getPkValue();
        Long currencyId = (Long) currencyObject.getPkValue();

        String labCurrencySign = currencyObject.getString("sign");
        int currencyAmtprecision = currencyObject.getInt("amtprecision");
        // The user's own number format is adapted with the currency's sign and amount precision;
        // for precision 2, an amount of 1234.5 is shown with at least two decimals, ending in 50.
        FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
        fobj.getCurrencyFormat().setCurrencySymbols(labCurrencySign);
        fobj.getCurrencyFormat().setMinimumFractionDigits(currencyAmtprecision);
        Format currencyFormat = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);

        BizBalanceModelBean balance = BizBalanceModelHelper
                .getRunningBalance(BalanceTypeEnum.BALANCE.getValue(), acctBankId, currencyId);

        // When no balance or amount comes back, the balancev label is left unchanged rather than
        // cleared.
        if (balance != null && balance.getAmount() != null) {
            ((Label) this.getControl("balancev")).setText(currencyFormat.format(balance.getAmount()));
        }
    }

    private void setPayeeInfo4Lb() {
        // The payee side has no balance; it gets only the default image and the receiving bank
        // name copied from the model.
        Image payeePic = this.getControl("payeepic");
        String defaultUrl = "/kingdee/tmc/images/pc/icon/entrance/sky_skf_80_80.png";
        payeePic.setUrl(defaultUrl);
        ((Label) this.getControl("recaccbanknametext")).setText((String) this.getModel().getValue("recaccbankname"));
    }

    /**
     * 设置开户机构F7字段过滤条件
     */
    private void setFinOrgF7Filter() {
        BasedataEdit finOrg = this.getControl("agentfinorg");
        // With no bank category selected, no filter is set and the lookup opens with its default
        // list.
        finOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject bankCateObject = (DynamicObject) this.getModel().getValue("agentfinorgcat");
            if (bankCateObject != null) {
                ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                Long id = (Long) bankCateObject.get("id");
                // setFilter replaces the list's filter and restricts organisations to the selected
                // bank category.
                showPara.getListFilterParameter().setFilter(new QFilter("bank_cate.id", "=", id));
            }
        });
    }

    /**
     * 设置代理付款账户F7字段过滤条件
     */
    private void setFinAccF7Filter() {
        BasedataEdit finAcc = this.getControl("agentpayeraccount");
        finAcc.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // The base filter keeps accounts that are not inner accounts, whose bank category
            // number is not "BC-9999" and whose status is normal; the category, organisation and
            // currency filters then narrow it further.
            QFilter accFilter = new QFilter("acctclassify", "!=", AcctClassifyEnum.INNER_ACCOUNT.getValue())
                    .and("bank.bank_cate.number", "!=", "BC-9999")
                    .and("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue());

            DynamicObject bankCateObject = (DynamicObject) this.getModel().getValue("agentfinorgcat");
            if (bankCateObject != null) {
                accFilter.and(new QFilter("bank.bank_cate.id", "=", bankCateObject.get("id")));
            }
            DynamicObject finOrg = (DynamicObject) this.getModel().getValue("agentfinorg");
            if (finOrg != null) {
                accFilter.and(new QFilter("bank.id", "=", finOrg.get("id")));
            }
            DynamicObject currencyObject = (DynamicObject) this.getModel().getValue("currency");
            // The currency condition is always added; when no currency is set, an empty string is
            // used as the value.
            accFilter.and(new QFilter("currency.fbasedataid.id", "in", currencyObject == null ? "" : currencyObject.getPkValue()));

            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showPara.getListFilterParameter().setFilter(accFilter);
        });
    }

    /**
     * 设置结算方式字段F7过滤条件
     */
    private void setSettleTypeF7Filter() {
        BasedataEdit settleTypeControl = this.getControl("settletype");
        settleTypeControl.addBeforeF7SelectListener(evt -> {
            // 根据付款账户过滤：只显示账户下绑定的结算方式
            DynamicObject payAcct = (DynamicObject) this.getModel().getValue("agentpayeraccount");
            ListShowParameter showPara = (ListShowParameter) evt.getFormShowParameter();
            // Conditions are appended to the list's existing filters, not put in place of them, so
            // filters set elsewhere are kept.
            List<QFilter> qFilters = showPara.getListFilterParameter().getQFilters();
            if (EmptyUtil.isNoEmpty(payAcct)) {
                DynamicObjectCollection settlementTypes = payAcct.getDynamicObjectCollection("settlementtype");
                if (EmptyUtil.isNoEmpty(settlementTypes)) {
                    // Collects the ids of the settlement types bound to the account through their
                    // fbasedataid into a set, so repeated entries reduce to one id.
                    QFilter filter = new QFilter("id", "in", settlementTypes.stream().map(o -> o.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet()));
                    qFilters.add(filter);
                }
            }
            DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
            // The currently chosen settlement type decides the direction: if it is bank or
            // business, check, or promissory, the list is limited to the listed type codes;
            // otherwise those codes are excluded.
            if (EmptyUtil.isNoEmpty(settleType)) {
                String type = settleType.getString("settlementtype");
                boolean isCdm = SettleMentTypeEnum.isBankOrBusiness(type) || SettleMentTypeEnum.isCheck(type) || SettleMentTypeEnum.isPromissory(type);
                qFilters.add(new QFilter("settlementtype", isCdm ? "in" : "not in", new String[]{"1", "2", "5", "6"}));
            }
        });

    }

    /**
     * 联动付款时设置代理付款分组标题
     */
    private void setAgentFlexname(Object transType) {
        // Only linkage pay renames the panel; for agent pay it keeps the title from its metadata.
        if (TransTypeEnum.isLinkagePAY(transType)) {
            // The single "text" entry carries a localised title, which updateControlMetadata
            // applies to the flexpanelap panel.
            Map<String, Object> props = new HashMap<String, Object>(1);
            String flexCon = ResManager.loadKDString("结算中心银行账户信息", "PayAcceptanceBillEdit_1", "tmc-ifm-formplugin");
            props.put("text", new LocaleString(flexCon));
            this.getView().updateControlMetadata("flexpanelap", props);
        }
    }

    /**
     * Account, org and currency must all be non-empty; if any is missing, or the balance helper
     * returns null, the label falls through to the empty-string branch.
     */
    private void setBankBalance() {
        DynamicObject bankAccount = (DynamicObject) this.getModel().getValue("agentpayeraccount");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (EmptyUtil.isNoEmpty(bankAccount) && EmptyUtil.isNoEmpty(org) && EmptyUtil.isNoEmpty(currency)) {
            String labCurrencySign = currency.getString("sign");
            int currencyAmtprecision = currency.getInt("amtprecision");
            FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
            fobj.getCurrencyFormat().setCurrencySymbols(labCurrencySign);
            fobj.getCurrencyFormat().setMinimumFractionDigits(currencyAmtprecision);
            Format currencyFormat = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
            // The balance is looked up by the account, org and currency ids and formatted the same
            // way as the payer balance.
            BigDecimal bankBalance = BankAccountBalanceHelper.getBankBalance(bankAccount.getLong("id"), org.getLong("id"), currency.getLong("id"));
            if (bankBalance != null) {
                ((Label) this.getControl("curbalancev")).setText(currencyFormat.format(bankBalance));
                return;
            }
        }
        ((Label) this.getControl("curbalancev")).setText("");
    }
}
