/*
 * Drives the edit form of an internal-transfer netting bill: a header with a settlement center, a
 * receiving account and currency, and "entryentity" rows that each carry a paying account,
 * currency, company, amount and current balance. F7 listeners registered at startup read the model
 * when a picker opens and narrow each list by the center, the receive currency and the accounts
 * already in use. Field changes then cascade through the model: the center sets scorg and openorg,
 * the receive account sets the currency and payee fields and clears rows that no longer match, a
 * pay account fills its row's currency, company and balance, and row amounts are summed into
 * receiveamount. Row balances are read again after binding and after a successful audit.
 */
package kd.tmc.ifm.formplugin.deduction;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.bean.BizBalanceModelBean;
import kd.tmc.fbp.common.enums.AcctClassifyEnum;
import kd.tmc.fbp.common.enums.AcctTypeEnum;
import kd.tmc.fbp.common.enums.BalanceTypeEnum;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.BizBalanceModelHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.DeductionTypeEnum;
import kd.tmc.ifm.helper.IfmSettleCenterHelper;
import kd.tmc.ifm.helper.TransBillHelper;
import kd.tmc.ifm.helper.TransDetailHelper;

/**
 * @description: 内部转账轧差
 */
public class DeductionEdit extends AbstractFormPlugin {

    /**
     * 基础资料id字段
     */
    private static final String FBASEDATAID = "fbasedataid";

    /**
     * The listeners are attached once here, but each reads the model only when its picker opens,
     * so filters reflect the current center, accounts and currency rather than values at
     * registration time.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //结算中心过滤
        this.setCenter();
        //收款账号，F7过滤
        this.setReceiveAccount();
        //收款币种过滤
        this.receiveCurrencyF7();
        //付款账号过滤
        this.setPayAccount();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //代扣：收款企业必填、收款账号必填
        String deductionType = (String) this.getModel().getValue("deductiontype");
        // On a new bill the must-input flags follow the default deduction type; afterwards the
        // deductiontype branch of propertyChanged keeps them in step with later changes.
        if (DeductionTypeEnum.AGENT_DEDUCTION.getValue().equals(deductionType)) {
            FieldEdit receiveCompanyEdit = this.getControl("receivecompany");
            receiveCompanyEdit.setMustInput(true);
            FieldEdit receiveAccountEdit = this.getControl("receiveaccount");
            receiveAccountEdit.setMustInput(true);
        }

        //被付款方账户：业务身份、交易类型字段存在，且为被动付款
        DynamicObject paymentIde = (DynamicObject) this.getModel().getValue("paymentidentify");
        // The null check keeps the helper from receiving an empty identity; payee type becomes
        // required only when the helper reports a passive payment for this identity and deduction
        // type.
        if (paymentIde != null && TransBillHelper.isPassivePay(paymentIde, deductionType)) {
            FieldEdit payeeType = this.getControl("payeetype");
            payeeType.setMustInput(true);
        }

        //默认结算中心
        long orgId = RequestContext.get().getOrgId();
        // The default center is resolved for the logged-in org; if none is found, center, scorg
        // and openorg stay as they are.
        DynamicObject curUseSettleCenter = IfmSettleCenterHelper.getCurUseSettleCenter(this.getView().getFormShowParameter().getAppId(), "ifm_deduction", orgId, "47156aff000000ac");
        if (EmptyUtil.isNoEmpty(curUseSettleCenter)) {
            this.getModel().setValue("center", curUseSettleCenter);
            this.getModel().setValue("scorg", orgId);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A missing or failed result returns early, so neither the detail view nor the balance
        // refresh runs after an unsuccessful operation.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        // The detail helper takes a list of bill ids, so the bill's own key is wrapped as a
        // one-element list; the cast assumes the primary key is a Long.
        List<Long> billIds = Collections.singletonList((Long) this.getModel().getDataEntity().getPkValue());
        switch (args.getOperateKey()) {
            case "innerdetail":
                //查看内部账款项流水
                TransDetailHelper.showInnerDetails(this.getView(), this.getModel().getDataEntityType().getName(), billIds);
                break;
            case "audit":
                //内部账户余额更新
                setInnerAccountBalance();
                break;
            default:
                break;
        }
    }

    /**
     * 【付款账户账号】F7 过滤
     */
    private void setPayAccount() {
        BasedataEdit payAccount = this.getControl("payaccount");
        // Missing prerequisites are collected into one message so the user sees them all at once;
        // any message cancels the picker before a filter is built.
        payAccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            StringBuilder sb = new StringBuilder();
            IDataModel model = this.getModel();
            // The center has to be checked first because getAccountFilter dereferences the center
            // value without a null check.
            if (EmptyUtil.isEmpty(model.getValue("center"))) {
                sb.append(this.getFirstSelectCenterTips());
            }
            //收款账号是否必输
            String deductionType = (String) this.getModel().getValue("deductiontype");
            // Rule: for agent deduction, the receive account must be chosen before any pay
            // account.
            if (DeductionTypeEnum.AGENT_DEDUCTION.getValue().equals(deductionType) &&
                    EmptyUtil.isEmpty(model.getValue("receiveaccount"))) {
                sb.append(ResManager.loadKDString("请先选择“收款账号“。", "DeductionEdit_1", "tmc-ifm-formplugin"));
            }
            //中心代扣，代付款账号必输
            if (DeductionTypeEnum.CENTER_AGENT.getValue().equals(deductionType) &&
                    EmptyUtil.isEmpty(this.getModel().getValue("paybankaccount"))) {
                sb.append(ResManager.loadKDString("请先选择“付款账号“。", "DeductionEdit_5", "tmc-ifm-formplugin"));
            }
            if (sb.length() > 0) {
                this.getView().showTipNotification(sb.toString());
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            //1、结算中心；2、非收款账号；3、生效状态；4、账户分类；5、存款类型；6、账户类型
            QFilter accountFilter = getAccountFilter();
            this.appendCurrencyFilter(accountFilter);
            QFilter acctTypeFilter = new QFilter("accttype", "!=", AcctTypeEnum.IN.getValue());
            QFilter bankAccountFilter = new QFilter("id", "not in", getAllBankAccountIds());
            showParameter.setCustomParam("isclearcorefilter", true);
            // setFilter replaces any existing list filter with this combined one, whereas the
            // currency picker appends to its filter list.
            showParameter.getListFilterParameter().setFilter(accountFilter.and(acctTypeFilter).and(bankAccountFilter));
        });
    }

    /**
     * 付款账户币种过滤
     *
     * @param accountFilter 账户过滤公共部分
     */
    private void appendCurrencyFilter(QFilter accountFilter) {
        DynamicObject receiveCurrency = (DynamicObject) this.getModel().getValue("receivecurrency");
        if (EmptyUtil.isNoEmpty(receiveCurrency)) {
            // The path goes through the account's multi-currency collection, so an account
            // qualifies if any of its currencies matches; with no receive currency, no currency
            // condition is added.
            accountFilter.and(new QFilter("currency.fbasedataid.id", "=", receiveCurrency.getPkValue()));
        }
    }

    /**
     * 付款、收款银行账号过滤要求
     *
     * @return 账户过滤条件
     */
    private QFilter getAccountFilter() {
        // 生效状态
        QFilter acctStatusFilter = new QFilter("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue());
        // 账户分类
        QFilter acctClassifyFilter = new QFilter("acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue());
        // 过滤收款方开户行
        QFilter openBankFilter = new QFilter("bank", "=", ((DynamicObject) this.getModel().getValue("center")).getPkValue());
        // Precondition: center must be set, since its value is cast and dereferenced directly.
        // Both account pickers check this before calling.
        return acctStatusFilter.and(acctClassifyFilter).and(openBankFilter);
    }

    /**
     * 【收款币种】F7过滤：收款账户所拥币种
     */
    private void receiveCurrencyF7() {
        BasedataEdit receiveCurrency = this.getControl("receivecurrency");
        receiveCurrency.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            //收款账户id
            DynamicObject receiveAccount = (DynamicObject) this.getModel().getValue("receiveaccount");
            // With no receive account chosen, the currency picker opens unfiltered.
            if (receiveAccount != null) {
                // Only the currency field of the bank account is loaded, read through the cache by
                // account id.
                DynamicObject bankAccount = TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks", "currency", new QFilter[]{new QFilter("id", "=", receiveAccount.getPkValue())});
                if (EmptyUtil.isNoEmpty(bankAccount)) {
                    DynamicObjectCollection currencyColls = bankAccount.getDynamicObjectCollection("currency");
                    if (EmptyUtil.isNoEmpty(currencyColls)) {
                        // Each currency row's fbasedataid gives one currency id, and the set drops
                        // duplicates; an account holding currencies A and B limits the list to ids
                        // {A, B}.
                        Set<Object> currencyIds = currencyColls.stream().map(o -> o.getDynamicObject(FBASEDATAID).getPkValue()).collect(Collectors.toSet());
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        // The condition is added to the list's existing filters rather than
                        // replacing them.
                        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", currencyIds));
                    }
                }
            }
        });
    }

    /**
     * 【收款账号】F7过滤：银行账号
     */
    private void setReceiveAccount() {
        BasedataEdit receiveAccount = this.getControl("receiveaccount");
        receiveAccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            //校验
            StringBuilder sb = new StringBuilder();
            // Only the settlement center is required before the receive account picker can open.
            if (Objects.isNull(this.getModel().getValue("center"))) {
                sb.append(this.getFirstSelectCenterTips());
            }
            if (sb.length() > 0) {
                this.getView().showTipNotification(sb.toString());
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            //过滤收款账户类型；已选收款企业时按收款企业过滤
            QFilter acctTypeFilter = new QFilter("accttype", "!=",
                    AcctTypeEnum.OUT.getValue());
            DynamicObject company = (DynamicObject) this.getModel().getValue("receivecompany");
            if (EmptyUtil.isNoEmpty(company)) {
                // The company condition is added only when a receive company is chosen, so
                // clearing the company widens the list again.
                acctTypeFilter.and(new QFilter("company", "=", company.getPkValue()));
            }
            //过滤掉内部账款的账号信息
            QFilter bankAccountFilter = new QFilter("id", "not in", getAllBankAccountIds());
            showParameter.getListFilterParameter().setFilter(getAccountFilter().and(acctTypeFilter).and(bankAccountFilter));
        });
    }

    /**
     * 提示：先选择结算中心
     */
    private String getFirstSelectCenterTips() {
        return ResManager.loadKDString("请先选择“结算中心“。", "DeductionEdit_0", "tmc-ifm-formplugin");
    }

    /**
     * 【结算中心】F7过滤：清算中心类型且当前用户有权限的组织
     */
    private void setCenter() {
        BasedataEdit center = this.getControl("center");
        center.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            //过滤清算总中心
            QFilter finOrgTypeFilter = new QFilter("finorgtype.type", "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
            List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(
                    RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(), "ifm_deduction", "47150e89000000ac");
            QFilter orgIdFilter = new QFilter("org", "in", orgIdList);
            showParameter.getListFilterParameter().setFilter(finOrgTypeFilter.and(orgIdFilter));
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "receiveaccount":
                //收款账号变更
                this.clearFields(e);
                this.setReceiveCurrency(e);
                break;
            case "payaccount":
                //付款账户账号变更时
                this.setPayCurrency(e);
                this.setAccountBalance(e);
                break;
            case "payamount":
                //付款金额变更时，重新计算
                this.reCalculation();
                break;
            case "comment":
                //改变备注：同步更新分录的“业务摘要”
                this.fillTransferComment(e);
                break;
            case "isbackfill":
                //是否回填备注
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                // The comment is copied only when rows exist and the flag is now true; unticking
                // the flag leaves the existing row comments as they are.
                if (!CollectionUtils.isEmpty(entryEntity) && this.getModel().getDataEntity().getBoolean("isbackfill")) {
                    OrmLocaleValue ormLocaleValue = (OrmLocaleValue) this.getModel().getValue("comment");
                    this.fillEntryEntity(ormLocaleValue, entryEntity);
                }
                break;
            case "receivecompany":
                //收款企业：变更后收款账户、收款方、收款方账号为空
                this.getModel().setValue("receiveaccount", null);
                DynamicObject recCompany = (DynamicObject) this.getModel().getValue("receivecompany");
                // 收款方设置为收款企业
                this.getModel().setValue("payee", recCompany != null ? recCompany.getPkValue() : 0L);
                this.getModel().setValue("payeename", recCompany != null ? recCompany.getString("name") : "");
                break;
            case "deductiontype":
                //轧差类型：收款方、收款账户必填改变
                FieldEdit receiveCompanyEdit = this.getControl("receivecompany");
                // Both fields become required only when the new type equals agent deduction; any
                // other value, including null, makes them optional.
                receiveCompanyEdit.setMustInput(Objects.equals(e.getChangeSet()[0].getNewValue(), DeductionTypeEnum.AGENT_DEDUCTION.getValue()));
                FieldEdit receiveAccountEdit = this.getControl("receiveaccount");
                receiveAccountEdit.setMustInput(Objects.equals(e.getChangeSet()[0].getNewValue(), DeductionTypeEnum.AGENT_DEDUCTION.getValue()));

                //轧差类型影响收款币种
                this.fillReceiveCurrency(e);
                break;
            case "center":
                this.fillAndClear(e);
                break;
            case "receivecurrency":
                //收款币种变更，付款账户信息清空
                DynamicObject currency = (DynamicObject) e.getChangeSet()[0].getNewValue();
                // A null new currency leaves every row untouched, because clearAccountByCurrency
                // does nothing without a currency.
                clearAccountByCurrency(currency);
                break;
            default:
                break;
        }
    }

    /**
     * 结算中心变动时相关字段赋值和清空
     */
    private void fillAndClear(PropertyChangedArgs e) {
        // Only the first change-set entry is read; for this header field that entry holds the new
        // center.
        DynamicObject center = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (center != null) {
            //结算中心
            DynamicObject org = center.getDynamicObject("org");
            // scorg takes the key of the center's own org, which is cast to Long for the company
            // lookup.
            this.getModel().setValue("scorg", org.getPkValue());
            //开户组织
            Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg((Long) org.getPkValue());
            if (null != companyByOrg && companyByOrg.size() > 0) {
                // openorg is written only when the lookup returns a non-empty map; otherwise its
                // previous value remains.
                this.getModel().setValue("openorg", companyByOrg.get("id"));
            }

            //检查收款账号是否在结算中心目录下，如果不在则清空
            DynamicObject receiveAccount = (DynamicObject) this.getModel().getValue("receiveaccount");
            if (receiveAccount != null) {
                DynamicObject bank = receiveAccount.getDynamicObject("bank");
                // The receive account is kept when its bank is null or equals the new center, and
                // cleared when it belongs to another center.
                if (bank != null && !Objects.equals(bank.getPkValue(), center.getPkValue())) {
                    this.getModel().setValue("receiveaccount", null);
                }
            }
        } else {
            // Clearing the center clears scorg and openorg, but the receive account is left as it
            // is.
            this.getModel().setValue("scorg", null);
            this.getModel().setValue("openorg", null);
        }
    }

    /**
     * 获取所有内部账款的账号内码
     *
     * @return Set<Object>
     */
    private Set<Object> getAllBankAccountIds() {
        // The set gathers account ids to hide in the pickers so that one account is not chosen
        // twice. For example, with rows holding A, B and C, row 1 focused, and receive account R,
        // the set is {R, A, C}.
        Set<Object> bankAccountIds = new HashSet<>();
        //收款账户账号
        DynamicObject receiveAccount = (DynamicObject) this.getModel().getValue("receiveaccount");
        if (Objects.nonNull(receiveAccount)) {
            bankAccountIds.add(receiveAccount.getPkValue());
        }
        //付款账户账号
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        int rowIdx = this.getModel().getEntryCurrentRowIndex("entryentity");
        for (int i = 0; i < entryRowCount; i++) {
            //当前行，不过滤
            if (i == rowIdx) {
                // The focused row is skipped so the account already on the row being edited stays
                // selectable.
                continue;
            }
            DynamicObject payAccount = (DynamicObject) this.getModel().getValue("payaccount", i);
            if (EmptyUtil.isNoEmpty(payAccount)) {
                bankAccountIds.add(payAccount.getPkValue());
            }
        }
        return bankAccountIds;
    }

    /**
     * 收款币种赋值：支持该收款账号所有的币种中的任意币种，
     * <p>
     * 轧差类型为 DEDUCTION 时，收款币种 = 分录中首个付款币种
     */
    private void fillReceiveCurrency(PropertyChangedArgs e) {
        this.getView().setEnable(true, "receivecurrency");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Only a change to DEDUCTION with at least one row copies a currency. Rows are scanned in
        // order and the first non-null paycurrency wins, so rows with currencies null, X and Y
        // give X.
        if (Objects.equals(e.getChangeSet()[0].getNewValue(), DeductionTypeEnum.DEDUCTION.getValue()) && !CollectionUtils.isEmpty(entryEntity)) {
            for (DynamicObject row : entryEntity) {
                // 付款币种
                DynamicObject payCurrency = row.getDynamicObject("paycurrency");
                if (Objects.nonNull(payCurrency)) {
                    this.getModel().setValue("receivecurrency", payCurrency);
                    break;
                }
            }
        }
    }

    /**
     * 收款账号改变时，清空部分字段信息
     */
    private void clearFields(PropertyChangedArgs e) {
        DynamicObject receiveAccount = (DynamicObject) e.getChangeSet()[0].getNewValue();
        // Clearing the receive account clears only the receive currency; the rows keep their pay
        // accounts.
        if (receiveAccount == null) {
            this.getModel().setValue("receivecurrency", null);
        } else {
            DynamicObjectCollection currencyCollection = receiveAccount.getDynamicObjectCollection("currency");
            // The first entry of the account's currency collection decides the receive currency,
            // or null when the collection is empty.
            DynamicObject currency = CollectionUtils.isEmpty(currencyCollection) ? null : (DynamicObject) currencyCollection.get(0).get(FBASEDATAID);
            //收款币种取账户首个币种，并清空币种不一致或所属银行变化的付款账号
            this.getModel().setValue("receivecurrency", currency);
            this.clearAccountByCurrency(currency);
            // Rows are cleared twice over: first those whose currency differs from the new one,
            // then every row if the account's bank changed.
            this.clearAccountByBank(e);
        }
    }

    /**
     * 若所属银行变化，清空付款账号、付款币种、入账企业
     */
    private void clearAccountByBank(PropertyChangedArgs e) {
        DynamicObject oldReceiveAccount = (DynamicObject) e.getChangeSet()[0].getOldValue();
        DynamicObject newReceiveAccount = (DynamicObject) e.getChangeSet()[0].getNewValue();
        // Nothing is cleared when either the old or the new account is null, so picking the first
        // receive account never wipes rows.
        if (oldReceiveAccount != null && newReceiveAccount != null) {
            DynamicObject oldBank = oldReceiveAccount.getDynamicObject("bank");
            DynamicObject newBank = newReceiveAccount.getDynamicObject("bank");
            // Rows are cleared when exactly one bank is null, or when both are set with different
            // keys; two null banks count as unchanged.
            if (((oldBank == null && newBank != null) || (oldBank != null && newBank == null)) || (oldBank != null && !Objects.equals(oldBank.getPkValue(), newBank.getPkValue()))) {
                this.clearPayAccount();
            }
        }
    }

    /**
     * 清空付款账号、付款币种、对应企业
     */
    private void clearPayAccount() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Only payaccount is written for each row here; paycurrency and paycompany are not set
        // directly by this method.
        for (int i = 0; i < entryEntity.size(); i++) {
            //付款账户
            this.getModel().setValue("payaccount", null, i);
        }
    }

    /**
     * 若收款币种变化，清空不一致的付款账号
     */
    private void clearAccountByCurrency(DynamicObject currency) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // No rows or a null currency means nothing to compare. Rows with no paycurrency are kept;
        // a row in currency X is cleared when the receive currency becomes Y.
        if (!CollectionUtils.isEmpty(entryEntity) && currency != null) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject row = entryEntity.get(i);
                DynamicObject payCurrency = row.getDynamicObject("paycurrency");
                if (payCurrency != null && !Objects.equals(payCurrency.getPkValue(), currency.getPkValue())) {
                    //付款账户
                    this.getModel().setValue("payaccount", null, i);
                }
            }
        }
    }

    /**
     * 改变备注信息，且勾选了回填：同步更新分录的“业务摘要”
     */
    private void fillTransferComment(PropertyChangedArgs e) {
        // Nothing is copied unless backfill is ticked; the ticking itself is handled by the
        // isbackfill branch of propertyChanged.
        if (this.getModel().getDataEntity().getBoolean("isbackfill")) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(entryEntity)) {
                LocaleDynamicObjectCollection newValues = (LocaleDynamicObjectCollection) e.getChangeSet()[0].getNewValue();
                OrmLocaleValue ormLocaleValue = null;
                for (DynamicObject newValue : newValues) {
                    String localeString = (String) newValue.get("comment");
                    DynamicObject localeItem = newValues.getOrCreateItemByLocaleId((String) newValue.get(newValues.getLocaleIdProperty()));
                    String localId = (String) localeItem.getDataStorage().getLocalValue(newValues.getLocaleIdProperty());
                    // The first row's localized transfercomment serves as the value being built:
                    // for each locale in the new comment, its text is put under that locale id.
                    ormLocaleValue = (OrmLocaleValue) entryEntity.get(0).get("transfercomment");
                    ormLocaleValue.put(localId, localeString);
                }
                // The value gathered from the first row is then written to every row, so all rows
                // end up with the same text in each locale.
                this.fillEntryEntity(ormLocaleValue, entryEntity);
            }
        }
    }

    private void fillEntryEntity(OrmLocaleValue ormLocaleValue, DynamicObjectCollection entryEntity) {
        for (int i = 0; i < entryEntity.size(); i++) {
            // Each row is set through the model rather than on the entity directly, so the model
            // records the change for every row.
            this.getModel().setValue("transfercomment", ormLocaleValue, i);
        }
    }

    /**
     * 重新计算，收款金额
     */
    private void reCalculation() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Sums payamount over all rows starting from zero, so an empty grid gives 0; rows of
        // 100.00 and 50.50 give 150.50.
        BigDecimal totalPayAmount = entryEntity.stream().map(d -> d.getBigDecimal("payamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue("receiveamount", totalPayAmount);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        if (this.getModel().getDataEntity().getBoolean("isbackfill")) {
            // The new row is taken to be the last one (count minus one), and it receives the
            // header comment only when backfill is ticked.
            int rowIndex = this.getModel().getEntryRowCount("entryentity") - 1;
            this.getModel().setValue("transfercomment", this.getModel().getValue("comment"), rowIndex);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Re-summing after a delete keeps receiveamount equal to the total of the remaining rows.
        this.reCalculation();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //内部账户余额刷新
        this.setInnerAccountBalance();
    }

    /**
     * 付款币种赋值
     */
    private void setPayCurrency(PropertyChangedArgs e) {
        // The row index comes from the change set, so only the row whose account changed is
        // updated.
        DynamicObject payAccount = (DynamicObject) e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (payAccount != null) {
            DynamicObject recCurrency = (DynamicObject) this.getModel().getValue("receivecurrency");
            DynamicObject bankAccount = BusinessDataServiceHelper.loadSingleFromCache(payAccount.getPkValue(), "bd_accountbanks", "currency, bank,company");
            if (EmptyUtil.isNoEmpty(bankAccount)) {
                // With no receive currency yet, the account's first currency becomes both the row
                // currency and the header receive currency; otherwise the row simply follows the
                // receive currency.
                if (EmptyUtil.isEmpty(recCurrency)) {
                    DynamicObjectCollection currencyCollection = bankAccount.getDynamicObjectCollection("currency");
                    if (!EmptyUtil.isEmpty(currencyCollection)) {
                        //付款币种
                        this.getModel().setValue("paycurrency", currencyCollection.get(0).get(FBASEDATAID), rowIndex);
                        //收款币种
                        this.getModel().setValue("receivecurrency", currencyCollection.get(0).get(FBASEDATAID));
                    }
                } else {
                    // The receive currency is set on the row by primary key, so the row always
                    // matches the header currency regardless of which currencies the account
                    // holds.
                    this.getModel().setValue("paycurrency", recCurrency.getPkValue(), rowIndex);
                }
                //入账企业
                this.getModel().setValue("paycompany", bankAccount.getDynamicObject("company").getPkValue(), rowIndex);
            }
        } else {
            // Clearing a pay account also clears its row's currency and company, but leaves
            // curbalance unchanged.
            this.getModel().setValue("paycurrency", null, rowIndex);
            this.getModel().setValue("paycompany", null, rowIndex);
        }
    }

    /**
     * 收款账号、收款列信息赋值，
     */
    private void setReceiveCurrency(PropertyChangedArgs e) {
        DynamicObject receiveAccount = (DynamicObject) e.getChangeSet()[0].getNewValue();
        // 收款方账户
        this.getModel().setValue("payeeaccountbank", receiveAccount != null ? receiveAccount.getPkValue() : 0L);
        // 收款方账号
        this.getModel().setValue("payeebanknum", receiveAccount != null ? receiveAccount.getString("bankaccountnumber") : "");
        if (receiveAccount != null) {
            // Unlike the other account reads, this one uses loadSingle rather than the cache
            // variant.
            DynamicObject bankAccount = BusinessDataServiceHelper.loadSingle(receiveAccount.getPkValue(), "bd_accountbanks", "currency,company,bank");
            if (EmptyUtil.isNoEmpty(bankAccount)) {
                //收款账户所属企业，自动反写到收款企业
                if (EmptyUtil.isEmpty(this.getModel().getValue("receivecompany"))) {
                    // The company is filled only when empty. Going through setValue instead would
                    // run the receivecompany branch of propertyChanged, which clears the receive
                    // account that was just chosen.
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "receivecompany", bankAccount.getDynamicObject("company").getPkValue());
                }
                DynamicObjectCollection currencyCollection = bankAccount.getDynamicObjectCollection("currency");
                if (!CollectionUtils.isEmpty(currencyCollection)) {
                    //收款币种
                    this.getModel().setValue("receivecurrency", currencyCollection.get(0).get(FBASEDATAID));
                    // Once the currency is taken from the account it is locked; only
                    // fillReceiveCurrency enables it again.
                    this.getView().setEnable(false, "receivecurrency");
                }
            }
        }
    }

    /**
     * 账户余额取值和赋值
     */
    private void setAccountBalance(PropertyChangedArgs e) {
        DynamicObject payAccount = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (EmptyUtil.isNoEmpty(payAccount)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject payCurrency = (DynamicObject) this.getModel().getValue("paycurrency", rowIndex);
            // The balance is looked up by balance type, account id and the row's currency id; a
            // missing balance or amount sets curbalance to null.
            BizBalanceModelBean balance = BizBalanceModelHelper.getRunningBalance(BalanceTypeEnum.BALANCE.getValue(), payAccount.getLong("id"), payCurrency.getLong("id"));
            //当前余额
            if (balance != null && balance.getAmount() != null) {
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "curbalance", balance.getAmount(), rowIndex);
            } else {
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "curbalance", null, rowIndex);
            }
        }
    }

    /**
     * 内部账户余额更新
     */
    private void setInnerAccountBalance() {
        //内部账户余额更新
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Rows lacking an account or currency get a null balance. Rows that have both but no
        // balance found keep their old value, whereas setAccountBalance clears it in that case.
        if (!CollectionUtils.isEmpty(entryEntity)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject row = entryEntity.get(i);
                DynamicObject payAccount = row.getDynamicObject("payaccount");
                DynamicObject payCurrency = row.getDynamicObject("paycurrency");
                if (EmptyUtil.isNoEmpty(payCurrency) && EmptyUtil.isNoEmpty(payAccount)) {
                    BizBalanceModelBean balance = BizBalanceModelHelper.getRunningBalance(
                            BalanceTypeEnum.BALANCE.getValue(), payAccount.getLong("id"), payCurrency.getLong("id"));
                    //当前余额
                    if (balance != null && balance.getAmount() != null) {
                        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "curbalance", balance.getAmount(), i);
                    }
                } else {
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "curbalance", null, i);
                }

            }
        }
    }

}
