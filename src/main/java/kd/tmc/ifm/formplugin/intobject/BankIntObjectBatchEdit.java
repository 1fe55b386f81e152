/*
 * Batch-maintains interest objects for bank accounts. It narrows four F7 lookups on the entry grid
 * and fills dependent fields as the user edits. registerListener subscribes this plugin to the
 * lookups, and beforeF7Select sends each one to a filter builder, which either appends QFilters to
 * the list's show parameter or cancels the lookup with a tip. Choosing a bank account sets a
 * currency that no existing interest object of that account uses yet, and a currency change builds
 * the row name from the account and currency numbers. Each new entry row gets initial accumulation
 * values from the start and last interest dates.
 */
package kd.tmc.ifm.formplugin.intobject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.UseStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.IntObjectTypeEnum;

/**
 * @Desc: 银行账户批量维护表单插件
 */
public class BankIntObjectBatchEdit extends IntObjectBaseEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject event) {
        // The super call keeps the base class listeners in place before this plugin adds itself to
        // the four lookup controls that beforeF7Select handles.
        super.registerListener(event);
        addBeforeF7("intobject", "referrate",
                "intinneracct", "currency");
    }

    private void addBeforeF7(String... key) {
        for (String fKey : key) {
            BasedataEdit basedataEdit = this.getControl(fKey);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Dispatch is by field name, so any other lookup on the form opens unfiltered.
        switch (key) {
            case "intobject":
                bankAcctFilter(evt);
                break;
            case "referrate":
                referrateFilter(evt);
                break;
            case "intinneracct":
                intinnerAcctFilter(evt);
                break;
            case "currency":
                currencyFilter(evt);
                break;
            default: break;
        }
    }

    private void currencyFilter(BeforeF7SelectEvent evt) {
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        // The value is read without a row index, while intinnerAcctFilter passes the current entry
        // row explicitly.
        DynamicObject bankAcct = (DynamicObject) getModel().getValue("intobject");
        // With no bank account chosen, no filter is added and every currency stays selectable.
        if (bankAcct != null) {
            List<Object> availableCurrency = this.getAvailableCurrency(bankAcct);
            QFilter filter;
            if (EmptyUtil.isNoEmpty(availableCurrency)) {
                filter = new QFilter("id", "in", availableCurrency);
            } else {
                // An empty available list becomes id = 0, so the lookup shows nothing instead of
                // everything. For example, an account with currencies C1 and C2, both already used
                // by interest objects, leaves an empty list.
                filter = new QFilter("id", "=", 0);
            }
            sp.getListFilterParameter().getQFilters().add(filter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String propName = event.getProperty().getName();
        // Only the first item of the change set is read, so one call handles one changed row.
        ChangeData changeData = event.getChangeSet()[0];
        switch (propName) {
            case "intobject":
                this.setOtherValueByBdAccount(changeData);
                break;
            case "currency":
                this.currencyChgEvt(changeData.getRowIndex());
                break;
            default: break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs event) {
        String entryKey = event.getEntryProp().getName();
        // Likewise, only the first added row gets its initial accumulation values.
        int currRow = event.getRowDataEntities()[0].getRowIndex();
        switch (entryKey) {
            case "entryentity":
                this.setInitAccumByDate(currRow);
                break;
            default: break;
        }
    }

    /**
     * 取内部账户过滤条件
     * @return
     */
    private QFilter getFilterByFInOrg() {
        // Two queries run here. The first finds the financial institutions that getFinOrgFilter
        // allows, and the second finds the internal accounts whose finorg is among them. The
        // result filters on inneracct.
        List<Long> finOrgIdList = QueryServiceHelper.query("bd_finorginfo", "id", this.getFinOrgFilter()).stream()
                .map(d -> d.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("finorg", "in", finOrgIdList);
        DynamicObjectCollection inneAccts = QueryServiceHelper.query("ifm_inneracct",
                "id", new QFilter[]{qFilter});
        if (EmptyUtil.isNoEmpty(inneAccts)) {
            qFilter = new QFilter("inneracct", "in", inneAccts.stream()
                    .map(d -> d.getLong("id")).collect(Collectors.toSet()));
        } else {
            // When no internal account qualifies, id = 0 matches nothing, so the lookup is empty
            // rather than unrestricted.
            qFilter = new QFilter("id", "=", 0);
        }
        return qFilter;
    }

    /**
     * 内部账户 F7 过滤
     * @param evt
     */
    private void intinnerAcctFilter(BeforeF7SelectEvent evt) {
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject bankAcct = (DynamicObject) getModel().getValue("intobject", entryCurrentRowIndex);
        // Without a bank account on the current row there is nothing to match against, so the
        // lookup is cancelled with a tip.
        if (bankAcct == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择内部银行账户。", "IntObjectEdit_0",
                    "tmc-ifm-formplugin"));
            evt.setCancel(true);
            return;
        }
        DynamicObjectCollection currs = bankAcct.getDynamicObjectCollection("currency");
        // If the account has no currencies, no filter is added.
        if (EmptyUtil.isNoEmpty(currs)) {
            // Only the account's first currency is matched, so an account with currencies C1 and
            // C2 offers internal accounts in C1 only.
            long currId = currs.get(0).getDynamicObject("fbasedataid").getLong("id");
            // All four conditions must hold: the same currency, an internal account under an
            // allowed institution, and the same company and the same bank as the chosen account.
            QFilter filter = new QFilter("currency.fbasedataid", "=", currId)
                    .and(this.getFilterByFInOrg())
                    .and(new QFilter("company", "=", bankAcct
                            .getDynamicObject("company").getPkValue()))
                    .and(new QFilter("bank", "=", bankAcct
                            .getDynamicObject("bank").getPkValue()));
            ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
            sp.setCaption(ResManager.loadKDString("银行账户", "BankIntObjectBatchEdit_0", "tmc-ifm-formplugin"));
            sp.getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * 参考利率 F7 过滤
     * @param evt evt
     */
    private void referrateFilter(BeforeF7SelectEvent evt) {
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        // Reference rates depend on the entry currency, so an empty entry cancels the lookup.
        if (EmptyUtil.isEmpty(entry)) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先填写主体信息", "BankIntObjectBatchEdit_3",
                    "tmc-ifm-formplugin"));
            return;
        }
        // Collects the seq of every row without a currency; rows 2 and 4 missing give "2,4" in the
        // tip.
        String emptySeq = entry.stream().filter(v -> EmptyUtil.isEmpty(v.getDynamicObject("currency")))
                .map(v -> String.valueOf(v.getInt("seq"))).collect(Collectors.joining(","));
        if (EmptyUtil.isNoEmpty(emptySeq)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择主体信息第%s行币种",
                    "BankIntObjectBatchEdit_1", "tmc-ifm-formplugin"), emptySeq));
            evt.setCancel(true);
            return;
        }
        Set<Object> currencyIds = entry.stream().map(v -> v.getDynamicObject("currency"))
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // The set removes duplicates, so three rows all in C1 give size 1 and pass, while C1 and
        // C2 give size 2 and cancel.
        if (currencyIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("主体信息中的银行账户币种不一致，请调整",
                    "BankIntObjectBatchEdit_2", "tmc-ifm-formplugin"));
            evt.setCancel(true);
        }
        // Limits reference rates to the currency collected from the entry rows.
        sp.getListFilterParameter().getQFilters().add(new QFilter("currency", "in", currencyIds));
    }

    /**银行账户F7过滤*/
    private void bankAcctFilter(BeforeF7SelectEvent evt) {
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        Long userId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        // Orgs are taken from the user's authorization for this app, the interest object entity
        // and the given permission item id.
        List<Long> authorizedBankOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId,
                "ifm_bankacctintobject", "47156aff000000ac");
        List<QFilter> qFilters = sp.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("org", "in", authorizedBankOrgIds));
        qFilters.add(new QFilter("acctclassify", "=", "B"));
        // Loads every bank-account-type interest object so that accounts whose currencies are all
        // taken can be hidden.
        DynamicObject[] bankIntObjects = TmcDataServiceHelper.load("ifm_bankacctintobject",
                "intobject,currency",
                new QFilter("biztype", "=",
                        IntObjectTypeEnum.BANKACCT.getValue()).toArray());
        // Maps each account pk to the currency pks of its existing interest objects; rows missing
        // either value are skipped.
        Map<Object, List<Object>> dataMap = Arrays.stream(bankIntObjects).filter(v -> EmptyUtil.isNoEmpty(v.get("intobject")))
                .filter(v -> EmptyUtil.isNoEmpty(v.get("currency")))
                .collect(Collectors.groupingBy(v -> v.getDynamicObject("intobject").getPkValue(),
                        Collectors.mapping(r -> r.getDynamicObject("currency").getPkValue(), Collectors.toList())));
        if (EmptyUtil.isNoEmpty(bankIntObjects)) {
            Object[] ids = Arrays.stream(bankIntObjects)
                    .map(v -> v.getDynamicObject("intobject"))
                    .filter(EmptyUtil::isNoEmpty)
                    .map(DataEntityBase::getPkValue)
                    .toArray();
            DynamicObject[] bankAccts = TmcDataServiceHelper.load("bd_accountbanks",
                    "currency", new QFilter("id", "in", ids).toArray());
            List<Object> excludeIds = new ArrayList<>(bankAccts.length);
            for (DynamicObject bankAcct : bankAccts) {
                List<Object> exCurrencyIds = dataMap.get(bankAcct.getPkValue());
                DynamicObjectCollection currencys = bankAcct.getDynamicObjectCollection("currency");
                if (EmptyUtil.isNoEmpty(exCurrencyIds) && EmptyUtil.isNoEmpty(currencys)) {
                    // Exclusion compares counts only. An account with two currencies and two
                    // interest-object rows is hidden, while one row keeps it selectable.
                    if (exCurrencyIds.size() == currencys.size()) {
                        excludeIds.add(bankAcct.getPkValue());
                    }
                }
            }
            if (EmptyUtil.isNoEmpty(excludeIds)) {
                // The exclusion is added only when some account qualifies.
                qFilters.add(new QFilter("id", "not in", excludeIds));
            }
        }
        sp.setCaption(ResManager.loadKDString("银行账户", "BankIntObjectBatchEdit_0", "tmc-ifm-formplugin"));
    }

    private QFilter[] getFinOrgFilter() {
        // Limits to financial institutions whose type is "1"; all three returned filters must
        // match.
        QFilter finOrgTypeFilter = new QFilter("finorgtype.type", "=", "1");
        Long userId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> authIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId,
                "ifm_inneracct", "47150e89000000ac");
        QFilter finOrgFilter = new QFilter("org", "in", authIdList);
        // The third filter keeps only institutions whose id is a settlement center with a started
        // setting.
        return new QFilter[]{finOrgTypeFilter, finOrgFilter, this.getSettleCenterFilter()};
    }

    private QFilter getSettleCenterFilter() {
        // Only settings in the started state count.
        QFilter[] filters = new QFilter[] { new QFilter("usestatus", "=", UseStatusEnum.STARTED.getValue())};
        DynamicObjectCollection settleSettings = QueryServiceHelper.query("ifm_settcentersetting",
                "id,settlecenter", filters);
        Set<Long> settleCenterids = new HashSet<>(settleSettings.size());
        for (DynamicObject settleSetting : settleSettings) {
            settleCenterids.add(settleSetting.getLong("settlecenter"));
        }
        return new QFilter("id", "in", settleCenterids);
    }

    /**
     * 银行账户更改后，根据银行账户信息设置币种
     * @param changeData
     */
    private void setOtherValueByBdAccount(ChangeData changeData) {
        DynamicObject bankAcct = (DynamicObject) changeData.getNewValue();
        // Clearing the account returns early and leaves the row's currency as it was.
        if (bankAcct == null) {
            return;
        }
        int rowIndex = changeData.getRowIndex();
        List<Object> availableCurrency = getAvailableCurrency(bankAcct);
        // When every currency is already used, the currency field is not set.
        if (EmptyUtil.isNoEmpty(availableCurrency)) {
            Object defCurrency = bankAcct.getDynamicObject("defaultcurrency").getPkValue();
            // The default currency is kept if still available; otherwise the first available one
            // is used. For example, default C1 is taken and available is [C2, C3], so C2 is set.
            if (!availableCurrency.contains(defCurrency)) {
                defCurrency = availableCurrency.get(0);
            }
            getModel().setValue("currency", defCurrency, rowIndex);
        }
    }

    /**
     * 根据开始日期、上次计息日期设置初始累计值
     * @param rowIndex
     */
    private void setInitAccumByDate(int rowIndex) {
        // Both dates are read without a row index and passed with the new row's index to
        // setInitAccum.
        Object startIntDate = getModel().getValue("startintdate");
        Object lastIntDate = getModel().getValue("lastintdate");
        this.setInitAccum(startIntDate, lastIntDate, rowIndex);
    }

    /**
     * 根据银行账户获取尚未被计息对象使用的账户币种
     * @param bankAcct
     * @return
     */
    private List<Object> getAvailableCurrency(DynamicObject bankAcct) {
        // 排除已存在计息对象的币种
        DynamicObject[] existIntObjects = TmcDataServiceHelper.load("ifm_intobject",
                "currency", new QFilter("intobject", "=",
                        bankAcct.getPkValue()).toArray());
        // The result starts as all currency pks of the account, in the order of its currency
        // collection.
        List<Object> currency = bankAcct.getDynamicObjectCollection("currency")
                .stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue())
                .collect(Collectors.toList());
        // Currency pks of interest objects already recorded against this account are subtracted.
        // For example, [C1, C2, C3] minus [C2] leaves [C1, C3].
        if (EmptyUtil.isNoEmpty(existIntObjects)) {
            List<Object> excludeCurrency = Arrays.stream(existIntObjects)
                    .map(v -> v.getDynamicObject("currency"))
                    .filter(EmptyUtil::isNoEmpty)
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(excludeCurrency)) {
                // removeAll drops every occurrence of each used currency.
                currency.removeAll(excludeCurrency);
            }
        }
        return currency;
    }

    /**
     * 币种更改事件，更新名称
     * @param rowIndex
     */
    private void currencyChgEvt(int rowIndex) {
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        DynamicObject currency = entryRowEntity.getDynamicObject("currency");
        DynamicObject bankAcct = entryRowEntity.getDynamicObject("intobject");
        // The name is built only when both the currency and the bank account are set on the row.
        if (EmptyUtil.isNoEmpty(currency) && EmptyUtil.isNoEmpty(bankAcct)) {
            // The two numbers are joined directly with no separator, so account number 6222 and
            // currency CNY give "6222CNY".
            String defName = bankAcct.getString("number") + currency.getString("number");
            this.getModel().setValue("name", defName, rowIndex);
        }
    }
}
