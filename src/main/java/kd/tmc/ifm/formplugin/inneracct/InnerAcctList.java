/*
 * List plugin for internal accounts. It narrows the list and its finance-organization pickers to
 * organizations of type "1" that the user is authorized for in the current app. It refuses to bind
 * or run toolbar items when no settle center is authorized, and it opens forms for opening,
 * changing, closing, freezing, thawing and linking bank accounts. Two operations finish in two
 * steps. "relationacc" opens a bank-account picker whose close callback saves the links.
 * "preclose" opens a modal whose callback runs "closeacc". The page cache carries the list's
 * entity id between requests.
 */
package kd.tmc.ifm.formplugin.inneracct;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.UseStatusEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.SettleCenterHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcDataBaseList;
import kd.tmc.ifm.enums.InnerAccountFrozenTypeEnum;
import kd.tmc.ifm.enums.InnerAcctStatusEnum;

/**
 * Reacts to list events: filter setup, data binding, toolbar clicks, operations before and after
 * they run, and child-form close callbacks.
 */
public class InnerAcctList extends AbstractTmcDataBaseList {

    /**
     * The same action id is attached to the bank-account picker in showRelationAcctDetail and
     * matched in closedCallBack, so both must stay equal.
     */
    private static final String UPDATE_RELATION_BANK_ACCOUNTS = "update_relation_bank_accounts";
    private static final String TBL_FROZEN = "tblfrozen";
    private static final String TBL_THAW = "tblthaw";
    /**
     * Custom-param key that tells the freeze/thaw form which action opened it, with
     * INNER_ACC_FROZEN or INNER_ACC_THAW as the value.
     */
    private static final String OPERATION = "operation";
    private static final String INNER_ACC_FROZEN = "inner_acc_frozen";
    private static final String INNER_ACC_THAW = "inner_acc_thaw";
    private static final String TMC_IFM_FORMPLUGIN = "tmc-ifm-formplugin";
    private static final String ACCT_STATUS = "frozen";
    /**
     * Only acctstatus is read from these fields, in the freeze and thaw pre-checks.
     */
    private static final String SELECT_PROPERTIES = "id,acctstatus";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Defaults are set after the base class has built the common filter columns.
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            // The cast assumes every common filter column is a CommonFilterColumn; any other
            // column type would throw ClassCastException here.
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilter.getFieldName();
            if ("company.name".equals(fieldName) || "finorg.name".equals(fieldName)){
                // Blanks the company and finance-organization defaults, so the list opens with no
                // preset for either.
                commonFilter.setDefaultValue("");
            }
            if ("acctstatus".equals(fieldName)) {
                // The status filter starts at NORMAL, so frozen or closed accounts show only when
                // the user changes it.
                commonFilter.setDefaultValue(InnerAcctStatusEnum.NORMAL.getValue());
            }
        }
    }

    /**
     * Every toolbar item except "tblclose" runs checkAuth first; the exception checkAuth throws
     * stops the click before itemClick runs.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (!Objects.equals(itemKey, "tblclose")) {
            checkAuth();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // When the list is shown as an F7 lookup (bos_listf7), the settle-center check is skipped;
        // the normal list view must pass it before any data binds.
        if (!"bos_listf7".equals(getView().getFormShowParameter().getFormId())) {
            checkAuth();
        }
        // The newest accounts come first by open date.
        BillList billList = this.getControl("billlistap");
        // 默认排序规则
        billList.setOrderBy("open_date desc");
        // 【列表事件】:其他数据过滤
        filterByFInOrg();
    }

    private void filterByFInOrg(){
        // An F7 lookup keeps its own filtering and gets no organization restriction here.
        if ("bos_listf7".equals(getView().getFormShowParameter().getFormId()))
            return;
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        Object finOrgId = filterContainer.getSelectedValues().get("finorg.id");
        // The extra filter is applied only when the user has not picked a finance organization in
        // the filter container.
        if (finOrgId == null) {
            // Loads the ids of finance organizations that match getFinOrgFilter, i.e. type "1" and
            // inside the user's authorized organizations, and limits the list's finorg to them.
            List<Long> finOrgIdList = Stream.of(TmcDataServiceHelper.load("bd_finorginfo", "id", getFinOrgFilter()))
                    .map(d -> (Long) d.getPkValue()).collect(Collectors.toList());
            QFilter qFilter = new QFilter("finorg", "in", finOrgIdList);
            BillList billList = this.getControl("billlistap");
            billList.setFilter(qFilter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 开立账户
        if (StringUtils.equals("tblopenacct", itemKey)) {
            // 打开动态表单
            BillShowParameter showPara = new BillShowParameter();
            showPara.setFormId("ifm_inneracctapply");
            showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showPara.setStatus(OperationStatus.ADDNEW);
            getView().showForm(showPara);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Second step of linking bank accounts: the picker returns its selected rows, or null when
        // nothing is returned, and the method then exits.
        if (Objects.equals(evt.getActionId(), UPDATE_RELATION_BANK_ACCOUNTS)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
            if (returnData == null) {
                return;
            }
            // The picker was opened with the current links preselected, so this selection is the
            // full new set of linked accounts, not an addition.
            Object[] relationAccIds = returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(Object[]::new);
            DynamicObject[] bankAccounts = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter("id", "in", relationAccIds).toArray());
            BillList list = this.getControl("billlistap");
            // The target account is the first selected list row. This assumes the selection has
            // not changed since the picker was opened.
            Object primaryKeyValue = list.getSelectedRows().get(0).getPrimaryKeyValue();
            DynamicObject innerAcct = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "ifm_inneracct");
            // The loaded bank accounts become the relationacc multi-value, and the account is
            // saved through the "save" operation.
            innerAcct.set("relationacc", TmcDataServiceHelper.generateMultiPropValue(innerAcct, "relationacc", bankAccounts));
            TmcOperateServiceHelper.execOperate("save", "ifm_inneracct", new DynamicObject[]{innerAcct}, OperateOption.create());
            this.getView().showSuccessNotification(ResManager.loadKDString("关联银行账户成功。", "InnerAcctList_9", TMC_IFM_FORMPLUGIN, new Object[0]));
        } else if(Objects.equals(evt.getActionId(),"close_inner_account")){
            Map<String,Object> data = (Map<String,Object>)evt.getReturnData();
            if(data!=null){
                OperateOption option = OperateOption.create();
                option.setVariableValue("closereason",(String)data.get("closereason"));
                // The close date travels to "closeacc" as a string in "yyyy-MM-dd HH:mm:ss" form,
                // next to the reason, as operation variables.
                option.setVariableValue("closedate", DateUtils.formatString((Date)data.get("closedate"),"yyyy-MM-dd HH:mm:ss"));
                this.getView().invokeOperation("closeacc",option);
            }
        }
    }

    /**
     * Throws when the user has no authorized settle center for this app and entity. The message
     * depends on whether any settle-center setting has usestatus STARTED: if one exists, the user
     * lacks permission; if none exists, the settle center is not enabled.
     */
    private void checkAuth() {
        String appId = getView().getFormShowParameter().getAppId();
        Set<DynamicObject> authSettleCenters = SettleCenterHelper.getAuthorizedSettleCenters(appId, "ifm_inneracct", "47150e89000000ac");
        // A size of zero means no settle centers are authorized.
        if (authSettleCenters.size() <= 0) {
            QFilter[] filters = {new QFilter("usestatus", "=", UseStatusEnum.STARTED.getValue())};
            if (TmcDataServiceHelper.exists("ifm_settcentersetting", filters)) {
                throw new TmcBizException(TmcErrorCode.COMMON, ResManager.loadKDString("内部账户查询为内部金融机构专用功能，你未被授予该功能操作权限。", "InnerAcctList_0", TMC_IFM_FORMPLUGIN, new Object[0]));
            } else {
                throw new TmcBizException(TmcErrorCode.COMMON, ResManager.loadKDString("结算中心未启用", "InnerAcctList_4", TMC_IFM_FORMPLUGIN, new Object[0]));
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        CommonFilterColumn filterCol = (CommonFilterColumn) args.getSource();
        if (StringUtils.startsWith(filterCol.getFieldName(), "finorg.")) {
            args.getQFilters().addAll(Arrays.asList(getFinOrgFilter()));
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args){
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if(StringUtils.startsWith(fieldName, "finorg.")){
            args.getQfilters().addAll(Arrays.asList(getFinOrgFilter()));
        }
    }

    /**
     * Builds the organization restriction. An F7 lookup gets only the type "1" filter. A normal
     * list also gets "org in" the bank organizations authorized for the current user, app and list
     * entity.
     */
    private QFilter[] getFinOrgFilter() {
        QFilter finOrgTypeFilter = new QFilter("finorgtype.type", "=", "1");
        // 列表f7，仅按金融机构类型过滤
        if("bos_listf7".equals(getView().getFormShowParameter().getFormId())){
            return new QFilter[]{finOrgTypeFilter};
        }
        // The list control can return a null entity id on some requests. The last known id is kept
        // in the page cache and read back when that happens.
        String entityId = ((BillList)this.getControl("billlistap")).getEntityId();
        if (entityId != null) {
            this.getPageCache().put("entityId", entityId);
        } else {
            entityId = this.getPageCache().get("entityId");
        }
        //获取用户ID
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        //获取应用ID
        String appId = getView().getFormShowParameter().getAppId();
        //根据用户ID和appid查询有权限使用的内部银行财务组织
        List<Long> authIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, entityId, "47150e89000000ac");
        // If the authorized id list is empty, no organization can match.
        QFilter finOrgFilter = new QFilter("org", "in", authIdList);
        return new QFilter[]{finOrgTypeFilter, finOrgFilter};
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        OperationResult operationResult = evt.getOperationResult();
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        // "unclose", "auth" and "unauth" only refresh the list to show the new state. "preclose",
        // "relationacc" and "changeacc" open the form that continues the operation.
        switch (operateKey) {
            case "unclose":
            case "auth":
            case "unauth":
                // 反关闭、审核与反审核后更新列表界面
                BillList billList = this.getControl("billlistap");
                billList.refreshData();
                break;
            case "preclose":
                showInnerAccountCloseDetail();
                break;
            case "relationacc":
                this.showRelationAcctDetail();
                break;
            case "changeacc":
                this.showInnerAcctBill();
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "thaw":
                beforeThawOp(args);
                break;
            case "frozen":
                beforeFrozenOp(args);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the first selected account and collects the ids of its currently linked bank accounts
     * from the fbasedataid of each relationacc entry. It then opens a multi-select bank-account
     * list with those rows preselected and filtered by FilterBankAccountsUtil. The picker's close
     * callback carries UPDATE_RELATION_BANK_ACCOUNTS.
     */
    private void showRelationAcctDetail() {
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
        // The account is read through the cache, and the map is keyed by the same primary key
        // value.
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(new Object[]{primaryKeyValue}, "ifm_inneracct");
        DynamicObject innerAccount = objectDynamicObjectMap.get(primaryKeyValue);
        Long[] currRelBankAccounts = innerAccount.getDynamicObjectCollection("relationacc").stream().map(d -> (Long) d.getDynamicObject("fbasedataid").getPkValue()).toArray(Long[]::new);
        ListShowParameter sp = ShowFormHelper.createShowListForm("bd_accountbanks", true);
        sp.setSelectedRows(currRelBankAccounts);
        sp.setCloseCallBack(new CloseCallBack(this, UPDATE_RELATION_BANK_ACCOUNTS));
        ListFilterParameter lfp = new ListFilterParameter();
        lfp.setFilter(FilterBankAccountsUtil.getBankAccountsFilter(innerAccount, Arrays.asList(currRelBankAccounts)));
        sp.setListFilterParameter(lfp);
        this.getView().showForm(sp);
    }

    /**
     * Opens the close-detail form as a modal under the "ifm" app; its callback id
     * "close_inner_account" leads to the "closeacc" operation in closedCallBack.
     */
    private void showInnerAccountCloseDetail(){
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setAppId("ifm");
        parameter.setFormId("ifm_inneracctclosedetail");
        parameter.setCloseCallBack(new CloseCallBack(this,"close_inner_account"));
        this.getView().showForm(parameter);
    }

    private void showInnerAcctBill() {
        // With no single selected id, nothing opens.
        Long selectedId = getSelectedId();
        if (EmptyUtil.isEmpty(selectedId)) {
            return;
        }
        // 打开动态表单
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("ifm_inneracct");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPkId(selectedId);
        parameter.setStatus(OperationStatus.EDIT);
        // The "fromchange" flag tells the account form that it was opened for a change rather than
        // a plain edit.
        parameter.getCustomParams().put("fromchange", "true");
        getView().showForm(parameter);
    }

    /**
     * Cancels the operation when no single row is selected. If the loaded account's status is not
     * normal, a tip is shown and the freeze page is not opened.
     */
    private void beforeFrozenOp(BeforeDoOperationEventArgs args) {
        Long selectedId = getSelectedId();
        if (selectedId == null) {
            args.setCancel(true);
            return;
        }
        DynamicObject innerAcct = BusinessDataServiceHelper.loadSingleFromCache(selectedId, "ifm_inneracct", SELECT_PROPERTIES);
        if (!InnerAcctStatusEnum.isNormal(innerAcct.getString("acctstatus"))) {
            getView().showTipNotification(ResManager.loadKDString("仅账户状态为正常的单据才能冻结。", "InnerAcctList_6", TMC_IFM_FORMPLUGIN, new Object[0]));
            return;
        }
        showInnerAccountFrozenPage(selectedId, InnerAccountFrozenTypeEnum.ACCOUNT_FROZEN, INNER_ACC_FROZEN);
    }

    /**
     * Mirror of beforeFrozenOp: the account must be in frozen status, and the same page opens with
     * the thaw type and the INNER_ACC_THAW operation value.
     */
    private void beforeThawOp(BeforeDoOperationEventArgs args) {
        Long selectedId = getSelectedId();
        if (selectedId == null) {
            args.setCancel(true);
            return;
        }
        DynamicObject innerAcct = BusinessDataServiceHelper.loadSingleFromCache(selectedId, "ifm_inneracct", SELECT_PROPERTIES);
        if (!InnerAcctStatusEnum.isFrozen(innerAcct.getString("acctstatus"))) {
            getView().showTipNotification(ResManager.loadKDString("仅账户状态为冻结的单据才能解冻。", "InnerAcctList_7", TMC_IFM_FORMPLUGIN, new Object[0]));
            return;
        }
        showInnerAccountFrozenPage(selectedId, InnerAccountFrozenTypeEnum.ACCOUNT_THAW, INNER_ACC_THAW);
    }

    /**
     * Opens a new ifm_accountfrozen bill in a new main tab. The frozen type, the operation value
     * and the account id are passed as custom params, so one form serves both freezing and
     * thawing.
     */
    private void showInnerAccountFrozenPage(Long innerAcctId, InnerAccountFrozenTypeEnum frozenTypeEnum, String opration) {
        BillShowParameter showPara = new BillShowParameter();
        showPara.setCustomParam("frozentype", frozenTypeEnum.getValue());
        showPara.setCustomParam(OPERATION, opration);
        showPara.setFormId("ifm_accountfrozen");
        // 设置为在当前主页签打开新页面
        showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showPara.setCustomParam("account", innerAcctId);
        showPara.setStatus(OperationStatus.ADDNEW);
        getView().showForm(showPara);
    }


}
