/*
 * Drives the edit page of an inner-account freeze/thaw bill. Before binding, it fills the settle
 * center and, according to the "operation" custom parameter, prefills account, freeze type and end
 * date and locks fields. Setting the account, by the user or by code, goes through
 * propertyChanged, which refreshes balance, currency and total frozen amount, resets the freeze
 * type from the account status and copies the account's org. Changing the settle center clears the
 * account. Account lookups are limited to the chosen settle center, and settle center lookups to
 * authorized settlement financial orgs.
 */
package kd.tmc.ifm.formplugin.accountfrozen;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.SettleCenterHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.InnerAccountFrozenTypeEnum;
import kd.tmc.ifm.enums.InnerAcctStatusEnum;
import kd.tmc.ifm.helper.IfmSettleCenterHelper;
import kd.tmc.ifm.helper.InnerAccountBalanceHelper;

public class InnerAccountFrozenEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * InnerAccountFrozenList sends these two keys in the "operation" custom parameter when it
     * opens this page for thaw and copy.
     */
    private static final String ACCOUNT_FROZEN_THAW = "account_frozen_thaw";
    private static final String ACCOUNT_FROZEN_COPY = "account_frozen_copy";

    /**
     * Keys for opening from an inner account freeze or thaw; both lock account and settle center.
     */
    private static final String INNER_ACC_FROZEN = "inner_acc_frozen";
    private static final String INNER_ACC_THAW = "inner_acc_thaw";

    @Override
    public void registerListener(EventObject e) {
        ((BasedataEdit) this.getControl("account")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("settlecenter")).addBeforeF7SelectListener(this);
    }

    public void beforeBindData(EventObject e) {
        IDataModel dataModel = this.getModel();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object accountParam = showParameter.getCustomParam("account");
        // 新增时默认带出结算中心
        if (showParameter.getStatus().equals(OperationStatus.ADDNEW)) {
            DynamicObject settleCenter;
            // 若打开页面已经指定账户，则结算中心从该账户带出
            if (accountParam != null) {
                // Only finorg is loaded; the account's finorg is its settle center, which matches
                // the finorg filter used by the account lookup.
                DynamicObject innerAccount = TmcDataServiceHelper.loadSingle(accountParam, "ifm_inneracct", "finorg");
                settleCenter = innerAccount.getDynamicObject("finorg");
            } else {
                // Without an account, the settle center comes from the current user's org.
                settleCenter = IfmSettleCenterHelper.getSettleFinByOrg(RequestContext.get().getOrgId());
            }
            // If none is found, the field stays empty and the account lookup is cancelled until
            // one is picked.
            if (EmptyUtil.isNoEmpty(settleCenter)) {
                // Setting the settle center clears the account in propertyChanged, so the settle
                // center is set before any account value in the switch below.
                dataModel.setValue("settlecenter", settleCenter);
            }
        }
        // These two totals come only from updateAcctcurBalance, so users cannot type them.
        this.getView().setEnable(false, new String[]{"latestaccountblance"});
        this.getView().setEnable(false, new String[]{"totalfrozenamount"});
        String operation = (String) showParameter.getCustomParam("operation");
        Object frozenTypeParam = showParameter.getCustomParam("frozentype");
        // With no operation parameter, nothing is prefilled beyond the settle center.
        if (EmptyUtil.isNoEmpty(operation)) {
            switch (operation) {
                case ACCOUNT_FROZEN_THAW:
                    //解冻操作的特殊处理
                    // Setting account fires propertyChanged, and checkFrozenType overwrites
                    // frozentype and its enabled state there. So frozentype is set and the fields
                    // are locked after account, or the value from the param is lost.
                    dataModel.setValue("account", accountParam);
                    dataModel.setValue("frozentype", frozenTypeParam);
                    dataModel.setValue("frozenenddate", showParameter.getCustomParam("frozenenddate"));
                    this.setFieldNotEnable();
                    break;
                case ACCOUNT_FROZEN_COPY:
                    //复制操作的特殊处理
                    dataModel.setValue("latestaccountblance", null);
                    // The computed totals are cleared first; setting the account below recomputes
                    // them through propertyChanged. Unlike thaw, copy leaves every field editable.
                    dataModel.setValue("totalfrozenamount", null);
                    dataModel.setValue("applydate", showParameter.getCustomParam("applydate"));
                    dataModel.setValue("frozenreason", showParameter.getCustomParam("frozenreason"));
                    dataModel.setValue("account", accountParam);
                    dataModel.setValue("frozentype", frozenTypeParam);
                    dataModel.setValue("frozenenddate", showParameter.getCustomParam("frozenenddate"));
                    break;
                case INNER_ACC_FROZEN:
                    //内部账户冻结操作的特殊处理
                    this.getView().setEnable(false, new String[]{"account", "settlecenter"});
                    dataModel.setValue("account", accountParam);
                    // Frozentype is set after account so that the parameter replaces the default
                    // chosen by checkFrozenType; its enabled state stays as checkFrozenType left
                    // it.
                    dataModel.setValue("frozentype",frozenTypeParam);
                    break;
                case INNER_ACC_THAW:
                    //内部账户解冻操作的特殊处理
                    dataModel.setValue("account", accountParam);
                    dataModel.setValue("frozentype", frozenTypeParam);
                    // Thaw also locks frozentype, overriding the enabled state checkFrozenType
                    // gave it.
                    this.getView().setEnable(false, new String[]{"account", "settlecenter","frozentype"});
                    break;
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 刷新合计冻结金额，账户当前余额
        this.updateAcctcurBalance();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 刷新合计冻结金额，账户当前余额
        this.updateAcctcurBalance();
    }

    /**
     * 设置控件不可编辑
     */
    private void setFieldNotEnable() {
        // Used for thaw, where the bill must keep the frozen bill's settle center, account, type
        // and end date.
        this.getView().setEnable(false, new String[]{"settlecenter", "account", "frozentype", "frozenenddate"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Read once here; only the account branch uses it.
        DynamicObject innerAccount = (DynamicObject) this.getModel().getValue("account");
        switch (propName) {
            case "account":
                if (EmptyUtil.isNoEmpty(innerAccount)) {
                    // Order is balance first, then the default freeze type, then scorg taken from
                    // the account's org id.
                    this.updateAcctcurBalance();
                    this.checkFrozenType(innerAccount);
                    this.getModel().setValue("scorg", innerAccount.getLong("org.id"));
                }
                break;
            case "settlecenter":
                // An account must belong to the settle center, so any change of center drops it.
                this.getModel().setValue("account", null);
                break;
            case "frozentype": {
                // Only the first change in the set is read; frozenamount becomes mandatory only
                // for amount-type freezes.
                String frozenType = (String) e.getChangeSet()[0].getNewValue();
                TmcViewInputHelper.registerMustInput(this.getView(), InnerAccountFrozenTypeEnum.isAmountType(frozenType), new String[]{"frozenamount"});
            }
            break;
        }
    }

    /**
     * 更新账户当前余额、币种
     */
    private void updateAcctcurBalance() {
        // An empty account leaves the balance, currency and total unchanged.
        DynamicObject innerAccount = (DynamicObject) this.getModel().getValue("account");
        if (EmptyUtil.isNoEmpty(innerAccount)) {
            // Balance is taken as of the current moment, in the account's default currency.
            BigDecimal latestAmount = InnerAccountBalanceHelper.getInnerAcctCurBalance(innerAccount.getLong("id"), innerAccount.getLong("currency_dflt.id"), new Date());
            this.getModel().setValue("latestaccountblance", latestAmount);
            this.getModel().setValue("currency", innerAccount.getDynamicObject("currency_dflt"));
            this.setTotalFronzenAmount(innerAccount);
        }
    }

    /**
     * Takes totalfrozenamount from the most recent audited bill of this account (highest id, limit
     * 1). If no such bill exists, the total is zero.
     */
    private void setTotalFronzenAmount(DynamicObject innerAccount) {
        QFilter qFilter = new QFilter("account", "=", innerAccount.getLong("id"));
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        DynamicObjectCollection datas = QueryServiceHelper.query("ifm_accountfrozen", "totalfrozenamount",
                qFilter.toArray(), "id desc", 1);
        this.getModel().setValue("totalfrozenamount", EmptyUtil.isNoEmpty(datas) ? datas.get(0).getBigDecimal("totalfrozenamount") : BigDecimal.ZERO);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        String propName = args.getProperty().getName();
        switch (propName) {
            case "account":
                setAccountFilter(args);
                break;
            case "settlecenter":
                setSettleCenterFilter(args);
                break;
        }
    }

    private void setAccountFilter(BeforeF7SelectEvent args) {
        // With no settle center, the lookup is cancelled rather than showing accounts of every
        // center.
        if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false,  "settlecenter")) {
            args.setCancel(true);
            return;
        }
        DynamicObject settleCenter = (DynamicObject) this.getModel().getValue("settlecenter");
        // Only accounts whose finorg is the chosen settle center are listed.
        QFilter qFilter = new QFilter("finorg", "=", settleCenter.getLong("id"));
        ((ListShowParameter) args.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter);
    }

    private void setSettleCenterFilter(BeforeF7SelectEvent event) {
        // Authorized settle centers for app "ifm" and this bill form, under the given permission
        // item.
        Set<DynamicObject> settleCenters = SettleCenterHelper.getAuthorizedSettleCenters("ifm","ifm_accountfrozen", "47150e89000000ac");
        List<Long> settleCenterIdList = settleCenters.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        //构造清算财务组织的过滤条件
        Map<Object, DynamicObject> finOrgInfoMap = TmcDataServiceHelper.loadFromCache("bd_finorginfo",
                new QFilter[]{
                        new QFilter("enable", "=", true),
                        new QFilter("finorgtype.type", "=", "1"),
                        new QFilter("id", "in", settleCenterIdList)});
        // The map keys are the org ids; if none match, the "in" filter gets an empty list.
        List<Object> centerFinOrgIds = finOrgInfoMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", centerFinOrgIds);
        ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * Example: an account whose acctstatus counts as frozen gets ACCOUNT_THAW and a locked type;
     * any other status gets ACCOUNT_FROZEN and an editable type.
     */
    private void checkFrozenType(DynamicObject innerAccount) {
        if (EmptyUtil.isEmpty(innerAccount)) {
            return;
        }
        boolean isFrozen = InnerAcctStatusEnum.isFrozen(innerAccount.getString("acctstatus"));
        if (isFrozen) {
            // 已冻结的账户，冻结类型默认选择 账户解冻，且不可修改。
            this.getModel().setValue("frozentype", InnerAccountFrozenTypeEnum.ACCOUNT_THAW.getValue());
        } else {
            // 未冻结，冻结类型默认账户冻结
            this.getModel().setValue("frozentype", InnerAccountFrozenTypeEnum.ACCOUNT_FROZEN.getValue());
        }
        this.getView().setEnable(!isFrozen, new String[]{"frozentype"});
    }
}
