/*
 * Edits a deduction's payee details for a calling form: payee, name, bank account, account number,
 * bank, account name and bank clearing number. Values start from the caller's custom parameters
 * and go back to the parent when the user confirms. The caller's "payeetype" parameter chooses the
 * data source: bank entries of a customer or supplier, organisation accounts (bd_accountbanks),
 * personal payee records (er_payeer), or "other", which the user types by hand. Clicking the name
 * or account number opens a picker, and closedCallBack writes the choice back, mostly without
 * change events. Typed edits go through propertyChanged, whose handlers reset or re-derive the
 * fields that depend on them.
 */
package kd.tmc.ifm.formplugin.deduction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.helper.DeductionBankHelper;

/**
 * 收款人信息面板
 *
 */
public class DeductionPayeeEdit extends AbstractFormPlugin {

    /**
     *  注册事件监听
     * @param e
     */
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Only these three keys are dispatched in click. The two field keys open pickers instead
        // of acting as plain buttons.
        addClickListeners("btnok", "payeename", "payeebankaccountnum");
    }

    /**
     *  绑定数据完成事件
     * @param e
     */
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // Custom parameter keys differ from model field names: payeeaccountbank maps to
        // payeebankaccount, and payeebanknum maps to payeebankaccountnum. btnOkClick returns them
        // under the same caller-side keys. The values are filled without change events, which
        // would otherwise re-derive the default account and clear the caller's account and bank.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.getModel().beginInit();
        this.getModel().setValue("payee", customParams.get("payee"));
        this.getModel().setValue("payeebankaccount", customParams.get("payeeaccountbank"));
        this.getModel().setValue("payeebank", customParams.get("payeebank"));
        this.getModel().setValue("payeename", customParams.get("payeename"));
        this.getModel().setValue("payeebankaccountnum", customParams.get("payeebanknum"));
        this.getModel().setValue("recaccbankname", customParams.get("recaccbankname"));
        this.getModel().setValue("recbanknumber", customParams.get("recbanknumber"));
        this.getModel().endInit();
        // The account name and clearing number are shown only when the caller passes
        // issetbankinterface as true, and btnOkClick returns them empty otherwise.
        this.getView().setVisible(isBeiPay(), "recaccbankname", "recbanknumber");
        // Refreshes the panel so the values filled between beginInit and endInit are displayed.
        this.getView().updateView("contentpanel");
    }

    /**
     *  点击事件
     * @param evt
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        switch (key) {
            case "btnok":
                btnOkClick();
                break;
            case "payeename":
                payeeNameClick();
                break;
            case "payeebankaccountnum":
                payeeBankAccountClick();
                break;
            default:
                break;
        }
    }


    /**
     * 关闭监听
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The action id is the key given to each CloseCallBack. "payeename" comes from
        // payeeNameClick, "bos_user" from the personal payee list, and "payeebankaccountnum" from
        // both the customer/supplier accounts form and the organisation account list.
        String actionId = evt.getActionId();
        switch (actionId) {
            case "payeename":
                ListSelectedRow row = getSelectRow(evt);
                if (row != null) {
                    // Both id and name are set without events, so payeeNameChange does not run and
                    // reset the id to 0.
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "payee", row.getPrimaryKeyValue());
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "payeename", row.getName());
                    // Derives the default account and bank for the payee just chosen.
                    setDefaultAcountAndBank();
                }
                break;
            case "payeebankaccountnum":
                // Only customers and suppliers use the accounts form, which returns a
                // DynamicObject. Other payee types return a list selection, which is resolved
                // through setDefaultByOrgOrUser before the break inside this branch.
                if (!checkPayeeType("bd_customer") && !checkPayeeType("bd_supplier")) {
                    row = getSelectRow(evt);
                    if (row != null) {
                        setDefaultByOrgOrUser(row);
                    }
                    break;
                }
                // The accounts form returns one account record, read here for its id, number,
                // account name and bank.
                DynamicObject data = (DynamicObject) evt.getReturnData();
                if(EmptyUtil.isNoEmpty(data)){
                    Map<String, Object> valMap = new HashMap<>(4);
                    valMap.put("payeebankaccount", data.getLong("id"));
                    valMap.put("payeebankaccountnum", data.getString("bankaccount"));
                    valMap.put("recaccbankname", data.getString("accountname"));
                    DynamicObject bank = data.getDynamicObject("bank");
                    // With no bank, 0L and an empty clearing number are stored, the same fallback
                    // used throughout this file.
                    valMap.put("payeebank", bank != null ? bank.getLong("id") : 0L);
                    valMap.put("recbanknumber", bank != null ? getUnionNumber(bank.getPkValue()) : "");
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), valMap);
                }
                break;
            case "bos_user":   // 个人
                row = getSelectRow(evt);
                if (row != null) {
                    // This plain setValue fires propertyChanged, but payeebankaccount has no case
                    // there, so nothing else is cleared.
                    getModel().setValue("payeebankaccount", row.getPrimaryKeyValue());
                    // The selected row's key is an er_payeer id, reloaded from cache with only the
                    // four fields needed.
                    DynamicObject payeer = TmcDataServiceHelper.loadSingleFromCache(row.getPrimaryKeyValue(),
                            "er_payeer", "id,payerbank,payeraccount,payeraccountname");
                    if (EmptyUtil.isNoEmpty(payeer)) {
                        // Set without events, because a normal change of payeebankaccountnum would
                        // run payeeAccountChange and wipe the account just chosen.
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "payeebankaccountnum", payeer.getString("payeraccount"));
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "recaccbankname", payeer.getString("payeraccountname"));
                        DynamicObject payerBank = payeer.getDynamicObject("payerbank");
                        Map<String, Object> valMap = new HashMap<>(2);
                        valMap.put("payeebank", payerBank != null ? payerBank.getPkValue() : 0L);
                        valMap.put("recbanknumber", payerBank != null ? getUnionNumber(payerBank.getPkValue()) : "");
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), valMap);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 根据选中行赋值收款账户及银行，组织取账户的行名，个人取收款人银行
     *
     * @param row
     */
    private void setDefaultByOrgOrUser(ListSelectedRow row) {
        // Organisation payees read bd_accountbanks, whose bank reference leads through bebank to
        // the stored bank; any other type reads er_payeer. Example: for bos_org, an account whose
        // bank has a bebank puts that bebank's id in payeebank and its union number in
        // recbanknumber.
        boolean isOrg = checkPayeeType("bos_org");
        String entityName = "er_payeer";
        String fields = "id,payerbank,payeraccount,payeraccountname";
        if (isOrg) {
            entityName = "bd_accountbanks";
            fields = "id,acctname,bankaccountnumber,bank";
        }
        DynamicObject payeer = TmcDataServiceHelper.loadSingleFromCache(row.getPrimaryKeyValue(),
                entityName, fields);
        Map<String, Object> valMap = new HashMap<>(4);
        // If the selected id no longer loads a record, every field falls back to 0L or an empty
        // string, which clears the account details.
        valMap.put("payeebankaccount", payeer != null ? payeer.getPkValue() : 0L);
        valMap.put("payeebankaccountnum", payeer != null ? payeer.getString(isOrg ? "bankaccountnumber" : "payeraccount") : "");
        valMap.put("recaccbankname", payeer != null ? payeer.getString(isOrg ? "acctname" : "payeraccountname") : "");
        DynamicObject bank = payeer != null ? payeer.getDynamicObject(isOrg ? "bank" : "payerbank") : null;
        if (isOrg) {
            // For organisations the account's bank is one step removed from the bank that
            // payeebank stores.
            bank = bank != null ? bank.getDynamicObject("bebank") : null;
        }
        valMap.put("payeebank", bank != null ? bank.getLong("id") : 0L);
        valMap.put("recbanknumber", bank != null ? getUnionNumber(bank.getPkValue()) : "");
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), valMap);
    }

    /**
     *  属性改变事件
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only these four fields react. Their handlers set further fields with plain setValue, so
        // one change can cascade. For example, clearing the name empties the account number, which
        // runs payeeAccountChange, whose bank reset then runs payeeBankChange.
        String prop = e.getProperty().getName();
        switch (prop) {
            case "payeename":     // 收款人
                payeeNameChange();
                break;
            case "payee":         // 收款人Id
                peyeeChange();
                break;
            case "payeebankaccountnum":   // 账号
                payeeAccountChange();
                break;
            case "payeebank":     // 收款银行
                payeeBankChange();
                break;
            default:
                break;
        }
    }

    /**
     *  获取选中行
     * @param evt
     *
     */
    private ListSelectedRow getSelectRow(ClosedCallBackEvent evt) {
        // Only the first selected row is used, since the lists open with single selection. Null
        // means the picker closed without a choice.
        ListSelectedRowCollection returnDatas = (ListSelectedRowCollection) evt.getReturnData();
        if (EmptyUtil.isNoEmpty(returnDatas)) {
            return returnDatas.get(0);
        }
        return null;
    }

    /**
     *  收款人Id变更事件，设置默认收款账户
     *
     */
    private void peyeeChange() {
        Object payee = getModel().getValue("payee");
        // An empty payee clears the number, the account and the clearing number.
        if (EmptyUtil.isEmpty(payee)) {
            getModel().setValue("payeebankaccountnum", null);
            getModel().setValue("payeebankaccount", null);
            getModel().setValue("recbanknumber", "");
        } else {
            // Only customers and suppliers yield bank entries. For other types the collection is
            // null, so setDefaultAccout clears the account fields.
            DynamicObjectCollection accountBankColls = getAccountBankColls(getType());
            setDefaultAccout(accountBankColls);
        }
    }

    /**
     * 根据收款人默认其默认收款账户
     *
     */
    private void setDefaultAcountAndBank() {
        String payeeType = getType();
        switch (payeeType) {
            case "bd_customer":
            case "bd_supplier":
                DynamicObjectCollection accountBankColls = getAccountBankColls(payeeType);
                setDefaultAccout(accountBankColls);
                break;
            case "bos_org":
                Object payeeId = getModel().getValue("payee");
                // For organisations, DeductionBankHelper supplies the default receiving account
                // flagged "isdefaultrec". The bebank behind that account's bank becomes the payee
                // bank.
                DynamicObject defaultAccount = DeductionBankHelper.getDefaultAccount(payeeId, "isdefaultrec");
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "payeebankaccount", defaultAccount != null ? defaultAccount.getPkValue() : 0L);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "payeebankaccountnum", defaultAccount != null ? defaultAccount.getString("bankaccountnumber") : "");
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "recaccbankname", defaultAccount != null ? defaultAccount.getString("acctname") : "");
                DynamicObject bank = defaultAccount != null ? defaultAccount.getDynamicObject("bank") : null;
                DynamicObject bebank = bank != null ? bank.getDynamicObject("bebank") : null;
                setPaybankVal(bebank);
                break;
            case "bos_user":
                // getErPayers(true) asks for the payee's audited employee records flagged as
                // default, and the first one found is used.
                DynamicObject[] erPayers = getErPayers(true);
                DynamicObject erPayer = EmptyUtil.isNoEmpty(erPayers) ? erPayers[0] : null;
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "payeebankaccount", erPayer != null ? erPayer.getPkValue() : 0L);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "payeebankaccountnum", erPayer != null ? erPayer.getString("payeraccount") : "");
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "recaccbankname", erPayer != null ? erPayer.getString("payeraccountname") : "");
                DynamicObject payerBank = erPayer != null ? erPayer.getDynamicObject("payerbank") : null;
                setPaybankVal(payerBank);
                break;
            default:
                break;
        }
    }

    /**
     * 赋值收款银行
     * @param bebank
     */
    private void setPaybankVal(DynamicObject bebank){
        // The bank key and its re-looked-up clearing number are written without events, so
        // payeeBankChange does not also fire.
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "payeebank", bebank != null ? bebank.getPkValue() : 0L);
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "recbanknumber", bebank != null ? getUnionNumber(bebank.getPkValue()) : "");
    }

    /**
     * 收款人变化事件，锁定收款人Id
     *
     */
    private void payeeNameChange() {
        Object payeeName = getModel().getValue("payeename");
        // A typed name invalidates any earlier id, and the id is then resolved again from the name
        // through getDataBase.
        getModel().setValue("payee", 0L);   // 清空收款人id
        if (EmptyUtil.isEmpty(payeeName)) {
            getModel().setValue("payeebankaccountnum", null);
            getModel().setValue("payeebankaccount", null);
            getModel().setValue("recaccbankname", null);
        } else if (!checkPayeeType("other")) {  // 排除others
            DynamicObject data = getDataBase(getType());
            // When no record matches, only the account number is cleared, and its change handler
            // then clears the account, bank and account name.
            if (data == null) {
                getModel().setValue("payeebankaccountnum", null);
                return;
            }
            // The id is written without events so peyeeChange does not derive a second default on
            // top of setDefaultAcountAndBank.
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "payee", data.getPkValue());
            // 设置默认
            setDefaultAcountAndBank();
        }
    }

    /**
     * 设置默认收款银行账户
     *
     */
    private void setDefaultAccout(DynamicObjectCollection accountBankColls) {
        DynamicObject accountBank = null;
        if (accountBankColls != null && accountBankColls.size() > 0) {
            // The entry flagged isdefault_bank wins, and otherwise the first entry is used.
            // Example: entries [A, B flagged] pick B, while [A, B] with no flag pick A.
            accountBank = accountBankColls.stream().filter(o -> o.getBoolean("isdefault_bank")).findFirst()
                    .orElseGet(() -> accountBankColls.get(0));
        }
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "payeebankaccountnum", accountBank != null ? accountBank.getString("bankaccount") : "");
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "payeebankaccount", accountBank != null ? accountBank.getPkValue() : 0L);
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "recaccbankname", accountBank != null ? accountBank.getString("accountname") : "");
        DynamicObject bank = accountBank != null ? accountBank.getDynamicObject("bank") : null;
        setPaybankVal(bank);
    }

    /**
     *
     * 收款账号变化事件，清空收款账户、收款银行和账户名称
     */
    private void payeeAccountChange() {
        // A hand-typed number no longer matches a stored account, so the linked account, bank and
        // name are cleared. The bank reset then fires payeeBankChange, which empties the clearing
        // number.
        getModel().setValue("payeebankaccount", 0L);
        getModel().setValue("payeebank", 0L);
        getModel().setValue("recaccbankname", "");
    }

    /**
     * 收款银行变更事件，联动银行行号
     */
    private void payeeBankChange() {
        DynamicObject payeeBank = (DynamicObject) getModel().getValue("payeebank");
        // The bank's own union_number is copied; clearing the bank clears the clearing number.
        getModel().setValue("recbanknumber", payeeBank != null ? payeeBank.getString("union_number") : "");
    }

    /**
     * 收款银行账户事件
     *
     */
    private void payeeBankAccountClick() {
        String payeeType = getType();
        switch (payeeType) {
            case "bd_supplier":
            case "bd_customer":
                Object payeeName = getModel().getValue("payeename");
                // checkPayee may fill the payee id from the name before the picker opens. It
                // aborts with a tip when there is no payee.
                if (!checkPayee()) {
                    return;
                }
                // Customer and supplier accounts are handed to the modal accounts form as a list
                // of maps. When there are none, a tip names the payee instead.
                List<Map<String, Object>> accountList = getAccountBanks(payeeType);
                if (EmptyUtil.isEmpty(accountList)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("请维护[%s]对应的银行信息。", "DeductionPayeeEdit_0", "tmc-ifm-formplugin", new Object[0]), payeeName));
                    return;
                }
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("ifm_deduction_accounts");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("accounts", accountList);
                parameter.setCloseCallBack(new CloseCallBack(this, "payeebankaccountnum"));
                getView().showForm(parameter);
                break;
            case "bos_user":
                if (!checkPayee()) {
                    return;
                }
                ListShowParameter sp = ShowFormHelper.createShowListForm("er_payeer", false, 2);
                sp.setCloseCallBack(new CloseCallBack(this, "bos_user"));
                // getErPayerFilter limits the personal list to this payee's records or to records
                // named like the payee.
                sp.getListFilterParameter().getQFilters().add(getErPayerFilter());
                this.getView().showForm(sp);
                break;
            case "bos_org":
                if (!checkPayee()) {
                    return;
                }
                sp = ShowFormHelper.createShowListForm("bd_accountbanks", false, 2);
                sp.setCloseCallBack(new CloseCallBack(this, "payeebankaccountnum"));
                // checkPayee has just ensured payee is filled; the list is restricted to that
                // organisation's normal accounts.
                Long payeeId = (Long) getModel().getValue("payee");
                sp.getListFilterParameter().getQFilters().add(getAccoutFilter(payeeId));
                this.getView().showForm(sp);
                break;
            case "other":
                getView().showTipNotification(
                        ResManager.loadKDString("收款人类型为[其他],请手工输入。", "DeductionPayeeEdit_1", "tmc-ifm-formplugin", new Object[0]));
                break;
            default:
                break;
        }
    }

    /**
     * 检查收款人，假如收款人为空就提示收款人，如果收款人Id为空，则尝试关联收款人名称带出
     *
     */
    private boolean checkPayee() {
        Object payeeName = getModel().getValue("payeename");
        if (EmptyUtil.isEmpty(payeeName)) {
            getView().showTipNotification(ResManager.loadKDString("请选择收款人。", "DeductionPayeeEdit_2", "tmc-ifm-formplugin", new Object[0]));
            return false;
        }
        // 假如收款人为空
        Long payeeId = (Long) getModel().getValue("payee");
        if (EmptyUtil.isEmpty(payeeId)) {
            payeeName = (String) getModel().getValue("payeename");
            // The fallback matches by exact name in the payee type's entity, and the first match
            // is taken when several share the name.
            DynamicObject[] datas = TmcDataServiceHelper.load(getType(), "id", new QFilter[]{new QFilter("name", "=", payeeName)});
            if (EmptyUtil.isNoEmpty(datas)) {
                payeeId = datas[0].getLong("id");
                // A plain setValue runs peyeeChange, which for customers and suppliers resets the
                // account to the payee's default before the picker opens.
                getModel().setValue("payee", payeeId);
            }
        }
        if (EmptyUtil.isEmpty(payeeId)) {
            getView().showTipNotification(ResManager.loadKDString("基础资料中没有对应的收款人，请手工输入。",
                    "DeductionPayeeEdit_3", "tmc-ifm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     *
     * 组装银行账户信息
     *
     * @return
     */
    private List<Map<String, Object>> getAccountBanks(String payeeType) {
        DynamicObjectCollection bankColls = getAccountBankColls(payeeType);
        // Each bank entry becomes a map with the account number, account name, bank id, currency
        // id, default flag and id, for the accounts form to read.
        List<Map<String, Object>> accountList = new ArrayList<>(16);
        if (bankColls != null) {
            bankColls.forEach(bank -> {
                Map<String, Object> accountMaps = new HashMap<>(6);
                accountMaps.put("bankaccount", bank.getString("bankaccount"));
                accountMaps.put("accountname", bank.getString("accountname"));
                accountMaps.put("bank", bank.getDynamicObject("bank").getPkValue());
                accountMaps.put("currency", bank.getDynamicObject("currency").getPkValue());
                accountMaps.put("isdefault", bank.getBoolean("isdefault_bank"));
                accountMaps.put("id", bank.get("id"));
                accountList.add(accountMaps);
            });
        }
        return accountList;
    }

    /**
     *  获取银行集合，收款人类型为客户和供应商时，则为其子分录的集合，否则为null
     * @param payeeType
     * @return
     */
    private DynamicObjectCollection getAccountBankColls(String payeeType) {
        // Only customers and suppliers carry entry_bank rows, and every other type gets null,
        // which callers treat as no accounts.
        if ("bd_supplier".equals(payeeType) || "bd_customer".equals(payeeType)) {
            DynamicObject payee = getDataBase(payeeType);
            if (payee != null) {
                return payee.getDynamicObjectCollection("entry_bank");
            }
        }
        return null;
    }

    /**
     * 获取对应的基础资料对象
     * @param payeeType
     * @return
     */
    private DynamicObject getDataBase(String payeeType) {
        Object payeeId = getModel().getValue("payee");
        DynamicObject payee = null;
        // 若有收款人Id则通过Id获取
        if (EmptyUtil.isNoEmpty(payeeId)) {
            payee = BusinessDataServiceHelper.loadSingleFromCache(payeeId, payeeType);
        }
        Object payeename = getModel().getValue("payeename");
        // 若收款人为空，则通过 名称来取
        if (payee == null && EmptyUtil.isNoEmpty(payeename)) {
            payee = BusinessDataServiceHelper.loadSingleFromCache(payeeType, new QFilter[]{new QFilter("name", "=", payeename)});
        }
        return payee;
    }

    /**
     * 收款人点击事件，除其他以外，将弹出对应的列表界面
     */
    private void payeeNameClick() {
        String payeeType = getType();
        if ("other".equals(payeeType)) {
            getView().showTipNotification(ResManager.loadKDString("收款人类型为[其他],请手工输入。", "DeductionPayeeEdit_1", "tmc-ifm-formplugin", new Object[0]));
        } else {
            ListShowParameter showListForm = ShowFormHelper.createShowListForm(payeeType, false);
            // Only enabled, audited records of the payee type are listed.
            QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
            showListForm.getListFilterParameter().getQFilters().add(filter);
            showListForm.setCloseCallBack(new CloseCallBack(this, "payeename"));
            getView().showForm(showListForm);
        }
    }

    /**
     * 确认按钮，构建收款信息返回
     */
    private void btnOkClick() {
        // Keys follow the caller's names: payeeaccountbank for the account and payeebanknum for
        // the number, the same names read in afterBindData.
        Map<String, Object> payMap = new HashMap<>(8);
        payMap.put("payee", getModel().getValue("payee"));
        payMap.put("payeeaccountbank", getModel().getValue("payeebankaccount"));
        DynamicObject payeeBank = (DynamicObject) getModel().getValue("payeebank");
        payMap.put("payeebank", payeeBank != null ? payeeBank.getPkValue() : 0L);
        payMap.put("payeename", getModel().getValue("payeename"));
        payMap.put("payeebanknum", getModel().getValue("payeebankaccountnum"));
        // The bank's name is returned as payeebankname, or an empty string when no bank is set.
        payMap.put("payeebankname", payeeBank != null ? payeeBank.getString("name") : "");
        boolean isBeiPay = isBeiPay();
        payMap.put("recaccbankname", isBeiPay ? getModel().getValue("recaccbankname") : "");
        payMap.put("recbanknumber", isBeiPay ? getModel().getValue("recbanknumber") : "");
        // Country, province, city, English address, SWIFT, routing and other codes are added only
        // when a bank is set. Without a bank these keys are absent instead of empty.
        if (payeeBank != null) {
            DynamicObject country = payeeBank.getDynamicObject("country");
            payMap.put("reccountry", country != null ? country.getPkValue() : 0L);
            payMap.put("recprovince", payeeBank.getString("provincetxt"));
            payMap.put("reccity", payeeBank.getString("citytxt"));
            payMap.put("recbankaddress", payeeBank.getString("address_eng"));
            payMap.put("recswiftcode", payeeBank.getString("swift_code"));
            payMap.put("recroutingnum", payeeBank.getString("routingnum"));
            payMap.put("recothercode", payeeBank.getString("other_code"));
        }
        // Data is returned before the close so the parent's close callback receives the map.
        this.getView().returnDataToParent(payMap);
        getView().close();
    }

    /**
     * 组织账户过滤条件
     * @param payeeId
     * @return
     */
    private QFilter getAccoutFilter(Long payeeId) {
        // Organisation accounts are narrowed by the helper's organisation filter and by normal
        // account status.
        return TmcAccountHelper.getAccountBankFilterByOrg(payeeId).and(new QFilter("acctstatus", "=", "normal"));
    }

    /**
     *  获取个人账户过滤条件
     * @return
     */
    private QFilter getErPayerFilter() {
        // Looks up the payee's audited employee records without requiring a default flag.
        DynamicObject[] erPayers = getErPayers(false);
        QFilter uFilter = new QFilter("status", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("isemployee", "=", '1'));
        if (EmptyUtil.isEmpty(erPayers)) {
            Object payeeName = getModel().getValue("payeename");
            // With no linked records, the list shows audited employee records whose name equals
            // the typed payee name.
            uFilter = uFilter.and(new QFilter("name", "=", payeeName));
        } else {
            // Otherwise the filter is only the found ids, and those records already met the
            // audited and employee conditions in getErPayers.
            uFilter = new QFilter("id", "in", Arrays.stream(erPayers).map(dy -> dy.get("id")).toArray());
        }
        return uFilter;
    }

    /**
     *   获取收款人的账户信息
     * @param isDefault
     * @return
     */
    private DynamicObject[] getErPayers(boolean isDefault) {
        Object payeeId = getModel().getValue("payee");
        // Records belong to the payee through the payer field and must be audited employee
        // records.
        QFilter uFilter = new QFilter("status", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("isemployee", "=", '1')).and(new QFilter("payer", "=", payeeId));
        if (isDefault) {
            uFilter.and("isdefault", "=", "1");
        }
        return TmcDataServiceHelper.load("er_payeer", "id,payerbank,payeraccount,payeraccountname", new QFilter[]{uFilter});
    }

    /**
     * 该收款人类型是否是传入的参数类型
     * @param type
     * @return
     */
    private boolean checkPayeeType(String type) {
        // Returns false when the caller passed no payeetype.
        return type.equals(getType());
    }

    /**
     * 获取收款人类型
     * @return
     */
    private String getType() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The payee type is fixed by the caller for the whole session, and every type-dependent
        // branch reads it from here.
        return (String) customParams.get("payeetype");
    }

    /**
     *  是否设置了银行接口
     * @return
     */
    private boolean isBeiPay(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing flag counts as false, so the bank-interface fields stay hidden and are
        // returned empty.
        return (Boolean)customParams.getOrDefault("issetbankinterface", Boolean.FALSE);
    }

    /**
     * 获取行号
     * 通过银行Id找银行对象，获取联行号
     * @param id
     * @return
     */
    private String getUnionNumber(Object id) {
        // Only union_number is loaded, and an id with no bd_bebank record gives an empty string.
        DynamicObject beBank = TmcDataServiceHelper.loadSingleFromCache(id, "bd_bebank", "id,union_number");
        return beBank != null ? beBank.getString("union_number") : "";
    }
}
