/*
 * List page of inner-account freeze bills. Rows are sorted newest first. The thaw and copy
 * operations are intercepted: the selected bill is loaded with a fixed set of fields and a new
 * bill page is opened in a main tab, carrying the account, settle center, end date, freeze type
 * and an "operation" key as custom parameters, which InnerAccountFrozenEdit reads in
 * beforeBindData. The settle center filter column is limited to authorized settlement orgs and
 * defaults to the settle center of the user's org.
 */
package kd.tmc.ifm.formplugin.accountfrozen;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.SettleCenterHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcDataBaseList;
import kd.tmc.ifm.enums.InnerAccountFrozenStatusEnum;
import kd.tmc.ifm.enums.InnerAccountFrozenTypeEnum;
import kd.tmc.ifm.helper.IfmSettleCenterHelper;

public class InnerAccountFrozenList extends AbstractTmcDataBaseList {

    private static final String OPERATION = "operation";
    private static final String ACCOUNT_FROZEN_THAW = "account_frozen_thaw";
    private static final String ACCOUNT_FROZEN_COPY = "account_frozen_copy";
    private static final String TMC_IFM_FORMPLUGIN = "tmc-ifm-formplugin";
    private static final String SETTLE_CENTER_NAME = "settlecenter.name";
    /**
     * The only fields loaded for thaw and copy; any value passed to the edit page must be among
     * them.
     */
    private static final String SELECT_PROPERTIES = "id,settlecenter,account,frozenstatus,frozentype,frozenenddate,applydate,frozenreason";

    @Override
    public void setFilter(SetFilterEvent e) {
        // Only sets the order; no rows are filtered here.
        e.setOrderBy("createtime desc");
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base class runs first; only "thaw" and "copy" are handled, other keys pass through
        // unchanged.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "thaw":
                this.beforeThawOp(args);
                break;
            case "copy":
                this.beforeCopyOp(args);
                break;
        }
    }

    private void beforeCopyOp(BeforeDoOperationEventArgs args) {
        Long selectedId = this.getSelectedId();
        // With no selected row, the operation is cancelled before anything is loaded.
        if (selectedId == null) {
            args.setCancel(true);
            return;
        }
        BillShowParameter showPara = new BillShowParameter();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedId, "ifm_accountfrozen", SELECT_PROPERTIES);
        String frozenType = dynamicObject.getString("frozentype");
        // Copy keeps the source bill's freeze type as it is, unlike thaw.
        showPara.setCustomParam("frozentype", frozenType);
        // 填充基础数据
        this.initInnerAccountFrozenPage(showPara, dynamicObject);
        showPara.setCustomParam("frozenreason", dynamicObject.getString("frozenreason"));
        showPara.setCustomParam("applydate", dynamicObject.getDate("applydate"));
        // This key makes the edit page clear the computed totals and prefill reason and dates.
        showPara.setCustomParam(OPERATION, InnerAccountFrozenList.ACCOUNT_FROZEN_COPY);
        this.getView().showForm(showPara);
    }

    /**
     * 账户申请解冻操作增强
     */
    private void beforeThawOp(BeforeDoOperationEventArgs args) {
        Long selectedId = this.getSelectedId();
        if (selectedId == null) {
            args.setCancel(true);
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedId, "ifm_accountfrozen", SELECT_PROPERTIES);
        String frozenStatus = dynamicObject.getString("frozenstatus");
        String frozenType = dynamicObject.getString("frozentype");

        BillShowParameter showPara = new BillShowParameter();
        //校验冻结状态
        if (!InnerAccountFrozenStatusEnum.isFrozen(frozenStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅冻结状态为已冻结的单据才能解冻。", "InnerAccountFrozenList_1", TMC_IFM_FORMPLUGIN));
            return;
        }

        // Maps a freeze to its thaw: account freeze becomes ACCOUNT_THAW and amount freeze becomes
        // AMOUNT_THAW; any other type sends no frozentype, so the edit page sets it to null.
        if (InnerAccountFrozenTypeEnum.isAccountFrozen(frozenType)) {
            showPara.setCustomParam("frozentype", InnerAccountFrozenTypeEnum.ACCOUNT_THAW.getValue());
        } else if (InnerAccountFrozenTypeEnum.isAmountFrozen(frozenType)) {
            showPara.setCustomParam("frozentype", InnerAccountFrozenTypeEnum.AMOUNT_THAW.getValue());
        }
        // This key makes the edit page lock settle center, account, type and end date.
        showPara.setCustomParam(OPERATION, InnerAccountFrozenList.ACCOUNT_FROZEN_THAW);
        this.initInnerAccountFrozenPage(showPara, dynamicObject);
        this.getView().showForm(showPara);
    }

    /**
     * 初始化新增内部账户冻结页面
     */
    private void initInnerAccountFrozenPage(BillShowParameter showPara, DynamicObject dynamicObject) {
        DynamicObject settleCenter = dynamicObject.getDynamicObject("settlecenter");
        DynamicObject account = dynamicObject.getDynamicObject("account");
        showPara.setFormId("ifm_accountfrozen");
        // The bill opens as a new, unsaved bill in a main tab, so the source bill is never edited.
        showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showPara.setStatus(OperationStatus.ADDNEW);
        showPara.setCustomParam("settlecenter", settleCenter.getLong("id"));
        showPara.setCustomParam("account", account.getLong("id"));
        showPara.setCustomParam("frozenenddate", dynamicObject.getDate("frozenenddate"));
    }

    @Override
    protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
        // Only the settle center column gets this filter, built the same way as the edit page's
        // settle center lookup.
        if (SETTLE_CENTER_NAME.equals(fieldName)) {
            Set<DynamicObject> settleCenters = SettleCenterHelper.getAuthorizedSettleCenters("ifm","ifm_accountfrozen", "47150e89000000ac");
            List<Long> settleCenterIdList = settleCenters.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            //构造清算财务组织的过滤条件
            Map<Object, DynamicObject> finOrgInfoMap = TmcDataServiceHelper.loadFromCache("bd_finorginfo",
                    new QFilter[]{
                            new QFilter("enable", "=", true),
                            new QFilter("finorgtype.type", "=", "1"),
                            new QFilter("id", "in", settleCenterIdList)});
            List<Object> centerFinOrgIds = finOrgInfoMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", centerFinOrgIds);
            // The filter limits the column's choices to enabled settlement orgs the user is
            // authorized for.
            return Collections.singletonList(qFilter);
        }
        return super.addCustomFilterForFilterCol(fieldName);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilter.getFieldName();
            // A default already set on the column is kept; only an empty default is filled.
            if (SETTLE_CENTER_NAME.equals(fieldName) && commonFilter.getDefValue() == null) {
                // 结算中心默认带出当前公司
                DynamicObject settleCenter = IfmSettleCenterHelper.getSettleFinByOrg(RequestContext.get().getOrgId());
                if (EmptyUtil.isNoEmpty(settleCenter)) {
                    // The default is the settle center id as a string, and it is set only when the
                    // user's org has a settle center.
                    commonFilter.setDefaultValue(settleCenter.getString("id"));
                }
            }
        }
    }
}
