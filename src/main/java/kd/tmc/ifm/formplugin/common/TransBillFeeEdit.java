/*
 * This plugin maintains the fee bank account (feeactbank) and fee currency (feecurrency) of a
 * bill. It listens to the F7 pickers of both fields: the account picker hides certain accounts,
 * and the currency picker is limited to the currencies of the chosen fee account. Changes to
 * iscrosspay, agentpayeraccount, singlestream and feepayer can copy the agent payer account into
 * feeactbank. Every path that sets the fee currency ends in setFeeCurrency, which also decides
 * whether the field is editable. With single stream off, the fee currency follows the bill
 * currency and is locked; with it on, it takes the account's default currency.
 */
package kd.tmc.ifm.formplugin.common;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.ifm.enums.AcctClassifyEnum;
import kd.tmc.ifm.enums.FeePayerEnum;

/**
 * 手续费表单插件
 */
public class TransBillFeeEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both controls call beforeF7Select on this instance, which dispatches by property name.
        BasedataEdit feeCurrency = this.getView().getControl("feecurrency");
        feeCurrency.addBeforeF7SelectListener(this);
        BasedataEdit feeBank = this.getView().getControl("feeactbank");
        feeBank.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            // Both keys share one handler, which only acts when cross pay is switched on.
            case "iscrosspay":
            case "agentpayeraccount":
                isCrossPayProp();
                break;
            case "singlestream":
                // The currency for the current fee account is reapplied first; then, if single
                // stream was switched off, feeactbank is overwritten from the agent payer account.
                setFeeBankAccountProp();
                singleStreamProp();
                break;
            case "feeactbank":
                setFeeBankAccountProp();
                break;
            case "feepayer":
                feePayerProp();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        switch(key){
            case "feecurrency":
                feeCurrencyF7(event);
                break;
            case "feeactbank":
                feeActBankF7(event);
                break;
            default:
                break;
        }

    }

    private void feeActBankF7(BeforeF7SelectEvent event) {
        ListShowParameter showPara = (ListShowParameter)event.getFormShowParameter();
        List<QFilter> qFilters = showPara.getListFilterParameter().getQFilters();
        // Collects every am_accountbank id whose bank category number is BC-9999 or whose
        // classification is the inner account value, and excludes those ids from the picker. When
        // none match, no filter is added.
        DynamicObjectCollection excludedAccounts = QueryServiceHelper.query("am_accountbank", "id", new QFilter[]{new QFilter("bank.bank_cate.number", "=", "BC-9999").or(new QFilter("acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue()))});
        List<Object> accountIds = excludedAccounts.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        if(EmptyUtil.isNoEmpty(accountIds)){
            qFilters.add(new QFilter("id", "not in", accountIds));
        }
    }

    private void feeCurrencyF7(BeforeF7SelectEvent event) {
        // Without a fee account, the currency picker is left unfiltered.
        DynamicObject payBankAccount = (DynamicObject)this.getModel().getValue("feeactbank");
        if(EmptyUtil.isEmpty(payBankAccount)){
            return;
        }
        // The account is reloaded from bd_accountbanks with its currency collection; each entry's
        // fbasedataid holds one currency whose id is collected.
        payBankAccount = TmcDataServiceHelper.loadSingleFromCache(payBankAccount.getLong("id"), "bd_accountbanks", "currency");
        if(EmptyUtil.isEmpty(payBankAccount)){
            return;
        }
        DynamicObjectCollection currencys = payBankAccount.getDynamicObjectCollection("currency");
        Set<Long> curIds = currencys.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        if(EmptyUtil.isNoEmpty(curIds)){
            ListShowParameter showPara = (ListShowParameter)event.getFormShowParameter();
            showPara.getListFilterParameter().getQFilters().add(new QFilter("id", "in", curIds));
        }
    }

    /**
     * When feeactbank is cleared, the fee currency and its enabled state are left as they were.
     */
    private void setFeeBankAccountProp() {
        DynamicObject payBankAccount = (DynamicObject)this.getModel().getValue("feeactbank");
        if(EmptyUtil.isEmpty(payBankAccount)){
            return;
        }
        setFeeCurrency(payBankAccount);
    }

    private void feePayerProp() {
        String feePayer = (String)this.getModel().getValue("feepayer");
        // 手续费承担方为收款方或已录入手续费账户时，不自动带出付款银行账户
        if(FeePayerEnum.isRec(feePayer) || EmptyUtil.isNoEmpty(this.getModel().getValue("feeactbank"))){
            return;
        }
        setFeeBankAccountCur();
    }

    /**
     * Only when single stream is off is the fee account replaced by the agent payer account.
     */
    private void singleStreamProp() {
        boolean isSingleStream = (boolean)this.getModel().getValue("singlestream");
        if(isSingleStream){
            return;
        }
        setFeeBankAccountCur();
    }

    private void isCrossPayProp(){
        boolean isCrossPay = (boolean)this.getModel().getValue("iscrosspay");
        if(!isCrossPay){
            return;
        }
        setFeeBankAccountCur();
    }

    private void setFeeBankAccountCur(){
        // Writes the agent payer account's primary key into feeactbank, or clears it when none is
        // set, then recomputes the fee currency from that account.
        DynamicObject payBankAccount = (DynamicObject)this.getModel().getValue("agentpayeraccount");
        this.getModel().setValue("feeactbank", payBankAccount != null ? payBankAccount.getPkValue() : null);
        setFeeCurrency(payBankAccount);

    }
    private void setFeeCurrency(DynamicObject payBankAccount){
        // The field starts out editable only in single-stream mode; the account check below may
        // lock it again.
        boolean isSingleStream = (boolean)this.getModel().getValue("singlestream");
        this.getView().setEnable(isSingleStream, "feecurrency");
        if(!isSingleStream){
            // With single stream off, the fee currency mirrors the bill's currency field, or is
            // cleared if that field is empty, and stays disabled.
            DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
            this.getModel().setValue("feecurrency", EmptyUtil.isNoEmpty(currency) ? currency.getLong("id") : null);
            return;
        }
        // In single-stream mode with no account, the fee currency keeps its value and stays
        // editable. Example: an account holding two currencies gives its default currency and an
        // editable field; an account holding one currency locks the field.
        if(payBankAccount != null){
            payBankAccount = TmcDataServiceHelper.loadSingleFromCache(payBankAccount.getLong("id"), "bd_accountbanks", "currency,defaultcurrency");
            DynamicObject defaultcurrency = payBankAccount != null ? payBankAccount.getDynamicObject("defaultcurrency") : null;
            this.getModel().setValue("feecurrency", defaultcurrency != null ? defaultcurrency.getPkValue() : null);
            DynamicObjectCollection currencys = payBankAccount != null ? payBankAccount.getDynamicObjectCollection("currency") : null;
            this.getView().setEnable(currencys != null && currencys.size() > 1, "feecurrency");
        }

    }
}
