/*
 * Edit-form plugin for a bank-account interest object that keeps the org, accountorg, intobject,
 * intinneracct and currency fields consistent and narrows each lookup to valid choices. A change
 * of org clears accountorg and intobject, fills accountorg when there is exactly one candidate,
 * and resets currency to the org's base currency. A change of intobject is copied into
 * intinneracct at once, and the user is asked to confirm. The previous values are kept in the page
 * cache so that confirmCallBack can restore them if the user declines. After disable, enable and
 * save the plugin updates status and which controls are editable or visible, and after batchsave
 * it reports the outcome to the parent view.
 */
package kd.tmc.ifm.formplugin.extintobject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.formplugin.intobject.IntObjectBaseEdit;

/**
 * 银行账户计息对象编辑界面插件
 */
public class ExtIntBeaObjectEdit extends IntObjectBaseEdit implements BeforeF7SelectListener,ClickListener {

    /**
     * Confirm callback id for switching intobject. The same string is also the page-cache key that
     * holds the newly chosen intobject's primary key, or null when intobject was cleared.
     */
    public static final String CHANGE_INTOBJECT_CALLBACK = "change_intobject_callback";
    /**
     * Callback id handled in confirmCallBack, where a Yes answer runs the batchsave operation.
     */
    public static final String BATCHSAVE_CALLBACK = "batchsave_callback";
    /**
     * Page-cache key for the primary key of the intobject that was in place before the switch,
     * read back when the user answers No.
     */
    public static final String CHANGE_INTOBJECT_OLD = "change_intobjectold";
    /** Page-cache key for the primary key of the intinneracct value in place before the switch, restored with it. */
    public static final String CHANGE_INTINNERACCT_OLD = "change_intinneracctold";

    /**
     * 公共事件注册
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control named here is cast to BasedataEdit by addBeforeF7SelectListener.
        // beforeF7Select then sends each of these four lookups to its own filter builder.
        this.addBeforeF7SelectListener("org", "intobject", "referrate","accountorg");
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 新增数据填充事件
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // accountorg starts empty. setDefaultOrg fills org only when it is still empty, and
        // setCurrency derives currency from whatever org is set after that.
        this.getModel().setValue("accountorg", null);
        this.setDefaultOrg();
        this.setCurrency();
    }

    /**
     * 数据绑定事件
     *
     * @param e 事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initModelView();
    }

    /**
     * 数据变化事件
     *
     * @param e 事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The superclass handles the change first. Only intobject, org and accountorg get extra
        // handling here; any other property falls through the switch untouched.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "intobject": // 计息对象
                this.intobjectChgEvt(e);
                break;
            case "org":
                this.orgChgEvt();
                break;
            case "accountorg":
                this.accountOrgChgEvt();
                break;
        }
    }

    /**
     * 消息框关闭事件
     *
     * @param evt 消息框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // Yes keeps the switch: intinneracct already follows the new intobject, so only intobject
        // is written again from its cached key, without firing intobjectChgEvt a second time. No
        // restores both intobject and intinneracct from their cached keys, also without change
        // events.
        if (callBackId.equals(CHANGE_INTOBJECT_CALLBACK)) { // 切换计息对象后确认弹框
            if (result == MessageBoxResult.Yes) {
                String newValue = this.getPageCache().get(CHANGE_INTOBJECT_CALLBACK);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "intobject", newValue);
                this.getPageCache().remove(CHANGE_INTOBJECT_CALLBACK);
            } else {
                String oldData = this.getPageCache().get(CHANGE_INTOBJECT_OLD);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "intobject", oldData);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "intinneracct",
                        this.getPageCache().get(CHANGE_INTINNERACCT_OLD));
                this.getPageCache().remove(CHANGE_INTOBJECT_OLD);
            }
        } else if(callBackId.equals(BATCHSAVE_CALLBACK)){//批量创建编辑界面提示弹框
            if (result == MessageBoxResult.Yes) {
                getView().invokeOperation("batchsave");
            }
        }
    }

    /**
     * 界面操作前事件
     *
     * @param args 事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * 核算主体变化
     */
    private void orgChgEvt() {
        // Written without change events so clearing accountorg does not also run accountOrgChgEvt;
        // intobject is cleared directly on the next line instead.
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "accountorg", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "intobject", null);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (EmptyUtil.isNoEmpty(org)) {
            Set<Long> accountOrgs = getAccountOrgIds(org);
            // Only a single candidate is filled in automatically. With zero or several candidates
            // the user picks accountorg, whose lookup initAccountOrgControlEvi limits to the same
            // set.
            if(EmptyUtil.isNoEmpty(accountOrgs) && accountOrgs.size() == 1){
                // Uses setValue with change events, so accountOrgChgEvt runs and clears intobject
                // again.
                this.getModel().setValue("accountorg",accountOrgs.iterator().next());
            }
        }
        // Currency is reset on every org change, and becomes null when org was cleared.
        this.setCurrency();
    }

    /**
     * 核算组织变化，清空计息对象
     */
    private void accountOrgChgEvt() {
        // The value is written without change events, so clearing intobject here does not open the
        // switch confirmation in intobjectChgEvt.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "intobject", null);
    }
    /**
     * 工具栏点击事件
     *
     * @param evt 事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * 单击事件
     *
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * 监听closedcallback事件
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

        super.closedCallBack(evt);
    }

    /**
     * F7选择前设置过滤
     *
     * @param evt 事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        switch (propName) {
            case "intobject": // 实际计息收款账户
                this.initAcctControlEvi(evt);
                break;
            case "referrate":
                this.initReferRateControlEvi(evt);
                break;
            case "accountorg":
                this.initAccountOrgControlEvi(evt);
                break;
            case "org":
                this.initCompanyControlEvi(evt);
                break;
        }
    }

    /**
     * 界面操作后事件
     * @param evt 事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        OperationResult result = evt.getOperationResult();
        // A failed operation, or one with no result, leaves the form unchanged.
        if (null == result || !result.isSuccess()) {
            return;
        }

        switch (operateKey) {
            case "disable": // 禁用
                // After a successful disable, the record returns to SAVE status and the
                // ENABLE_KEYS and VISIBLE_KEYS controls become editable and visible. Enable does
                // the reverse and sets AUDIT status.
                this.getModel().setValue("status", BillStatusEnum.SAVE.getValue());
                this.getView().setEnable(Boolean.TRUE, ENABLE_KEYS);
                this.getView().setVisible(Boolean.TRUE, VISIBLE_KEYS);
                break;
            case "enable": // 启用
                this.getModel().setValue("status", BillStatusEnum.AUDIT.getValue());
                this.getView().setEnable(Boolean.FALSE, ENABLE_KEYS);
                this.getView().setVisible(Boolean.FALSE, VISIBLE_KEYS);
                break;
            case "save":

                String enable = (String) getModel().getValue("enable");
                // VISIBLE_KEYS stay shown only while enable is "0", the same rule initModelView
                // applies when data is bound.
                getView().setVisible("0".equals(enable), VISIBLE_KEYS);
                break;
            case "batchsave":
                // The "isAllLegal" entry is read here but not set in this class. Only the exact
                // string "false" returns "partsave"; any other value, including a missing entry,
                // returns "allsave" to the parent view.
                String isAllLegal = this.getPageCache().get("isAllLegal");
                if (StringUtils.equals("false",isAllLegal)) {
                    this.getView().returnDataToParent("partsave");
                }else {
                    this.getView().returnDataToParent("allsave");
                }
                break;
        }

    }

    /**
     * 添加行选择前置事件
     *
     * @param controls 动态属性集合
     */
    private void addBeforeF7SelectListener(String... controls) {
        for (String controlName : controls) {
            // A control name that is not a basedata field would fail on this cast.
            BasedataEdit controlF7 = this.getControl(controlName);
            controlF7.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 实际计息收款账户添加过滤
     *
     * @param evt -
     */
    private void initAcctControlEvi(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // Filters already on the lookup are dropped, so only the accountorg and acctclassify
        // conditions below apply.
        qFilters.clear();
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
        // Without accountorg the lookup is cancelled with a tip, so intobject can only be picked
        // after accountorg.
        if (EmptyUtil.isEmpty(accountorg)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                    "ExtIntObjectEdit_0", "tmc-ifm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // Lists bank accounts that belong to the chosen accountorg, further limited to
        // acctclassify "B".
        qFilters.add(TmcAccountHelper.getAccountBankFilterByOrg(accountorg.getLong("id")));
        qFilters.add(new QFilter("acctclassify", "=", "B"));
    }

    /**
     * 计息规则过滤
     *
     * @param evt -
     */
    private void initReferRateControlEvi(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        DynamicObject intCurrency = (DynamicObject) this.getModel().getValue("currency");
        // Two preconditions are checked in order: currency must be set, then startintdate must be
        // filled. Either gap cancels the lookup.
        if (EmptyUtil.isEmpty(intCurrency)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择币种。",
                    "ExtIntObjectEdit_1", "tmc-ifm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "startintdate")) {
            evt.setCancel(true);
            return;
        }

        // Rates are limited to the record's currency. Unlike initAcctControlEvi, existing filters
        // are kept and this one is added to them.
        qFilters.add(new QFilter("currency", "=", intCurrency.getPkValue()));
    }


    private void initAccountOrgControlEvi(BeforeF7SelectEvent evt){
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if(EmptyUtil.isEmpty(org)){
            //选择核算主体为空的时候，过滤核算主体无结果。
            qFilters.add(new QFilter("id","=",0));
            return;
        }

        Set<Long> accountOrgIds = getAccountOrgIds(org);
        if(EmptyUtil.isEmpty(accountOrgIds)){
            //未查询到核算主体，过滤核算主体无结果。
            qFilters.add(new QFilter("id","=",0));
            return;
        }

        // Example: if org 100 yields candidates {200, 300}, the lookup gets "id in (200, 300)".
        // This is the same set orgChgEvt uses for its automatic fill when the set has one element.
        qFilters.add(new QFilter("id","in",accountOrgIds));
    }

    /**
     * 核算主体过滤
     *
     * @param evt 事件
     */
    private void initCompanyControlEvi(BeforeF7SelectEvent evt) {
        // The org lookup shows only orgs the current user is authorized for in this app, using the
        // same entity and permission arguments as setDefaultOrg.
        Long userPK = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> authorizedBankOrgId = TmcOrgDataHelper.getAuthorizedBankOrgId(userPK,appId,
                "ifm_extintobject", "47156aff000000ac");
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", authorizedBankOrgId));
    }


    /**
     * 计息对象切换
     *
     * @param e 事件
     */
    private void intobjectChgEvt(PropertyChangedArgs e) {
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        // A first pick, with no previous intobject, needs no confirmation; intinneracct simply
        // mirrors the new value.
        if(oldValue == null){
            this.getPageCache().put(CHANGE_INTOBJECT_OLD,null);
            this.getModel().setValue("intinneracct",changeData.getNewValue());
            return;
        }
        // intinneracct follows intobject straight away, before the user confirms; declining
        // restores both.
        DynamicObject oldInnerAcct = (DynamicObject) this.getModel().getValue("intinneracct");
        // The old intinneracct is cached as a primary-key string, or null, before it is
        // overwritten, so a No answer can restore it.
        this.getPageCache().put(CHANGE_INTINNERACCT_OLD, oldInnerAcct == null ? null : oldInnerAcct.getPkValue().toString());
        this.getModel().setValue("intinneracct",changeData.getNewValue());
        this.getPageCache().put(CHANGE_INTOBJECT_OLD, ((DynamicObject)oldValue).getPkValue().toString());
        Object propValue = changeData.getNewValue();
        // Clearing intobject is accepted without a prompt, and intinneracct has already been
        // cleared to match.
        if (propValue == null) {
            this.getPageCache().put(CHANGE_INTOBJECT_CALLBACK, null);
            return;
        }
        this.getPageCache().put(CHANGE_INTOBJECT_CALLBACK, ((DynamicObject)propValue).getPkValue().toString());
        ConfirmCallBackListener listener = new ConfirmCallBackListener(CHANGE_INTOBJECT_CALLBACK, this);
        String confirmMsg = ResManager.loadKDString("计息对象切换，将清除部分信息，是否确认切换？",
                "ExtIntBeaObjectEdit_0", "tmc-ifm-formplugin", new Object[0]);
        // The user's answer arrives in confirmCallBack under CHANGE_INTOBJECT_CALLBACK.
        this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
    }


    /**
     * 设置默认核算主体
     */
    private void setDefaultOrg() {// 设置默认的核算主体
        // An org already present is kept. Otherwise the user's current permitted org for this app
        // becomes the default.
        if (EmptyUtil.isNoEmpty(this.getModel().getValue("org"))) {
            return;
        }

        String appId = this.getView().getFormShowParameter().getAppId();
        DynamicObject currentPermOrg = TmcOrgDataHelper.getCurrentPermOrg(appId, "ifm_extintobject",
                "47156aff000000ac");
        this.getModel().setValue("org", currentPermOrg);
    }

    /**
     * 设置默认币种
     */
    private void setCurrency() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // With no org, currency is cleared; otherwise it becomes that org's base currency.
        if (EmptyUtil.isEmpty(org)) {
            this.getModel().setValue("currency", null);
            return;
        }

        DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency(org.getLong("id"));
        this.getModel().setValue("currency", baseCurrency);
    }

    /**
     * 获取核算组织id集合
     * @param org 核算主体
     * @return 核算组织id集合
     */
    private Set<Long> getAccountOrgIds(DynamicObject org) {
        // Candidate accountorg ids for an org come from OrgUnitServiceHelper.getFromOrgs with
        // fixed arguments. The org itself is added when its fisaccounting flag is set.
        Set<Long> accountId = new HashSet<>(16);
        Long orgId = org.getLong("id");
        List<Long> accountOrgIds = OrgUnitServiceHelper.getFromOrgs("08", orgId, "10");
        if (org.getBoolean("fisaccounting")) {
            accountOrgIds.add(orgId);
        }

        // accountId::add lets only the first occurrence of each id through, so [5, 7, 5] yields
        // {5, 7}.
        return accountOrgIds.stream().filter(accountId::add).collect(Collectors.toSet());
    }

    /**
     * 控制单页明细查询编辑查询时，控件只读
     */
    private void initModelView() {
        // The read-only rule applies only when the form shown is ifm_bankacctintobject and the
        // record already exists in storage.
        boolean isSingle = "ifm_bankacctintobject".equals(this.getView().getFormShowParameter().getFormId());
        if (isSingle && checkupdate()) {
            String enable = (String) getModel().getValue("enable");
            boolean isDisable = "0".equals(enable);
            // When enable is "0", VISIBLE_KEYS are visible and ENABLE_KEYS are editable; any other
            // value hides and locks them.
            this.getView().setVisible(isDisable, VISIBLE_KEYS);
            this.getView().setEnable(isDisable, ENABLE_KEYS);
        }
    }

    /**
     * 检查当前计息对象是否已保存
     * @return 已存在时为true
     */
    private boolean checkupdate() {
        // Looks up the current model id in ifm_extintobject, and a match counts as already saved.
        // This runs one query each time data is bound.
        DynamicObject exitIntObject = BusinessDataServiceHelper.loadSingle("ifm_extintobject", "id,lastintdate",
                new QFilter[]{new QFilter("id", "=", this.getModel().getDataEntity().getLong("id"))});
        return EmptyUtil.isNoEmpty(exitIntObject);
    }
}
