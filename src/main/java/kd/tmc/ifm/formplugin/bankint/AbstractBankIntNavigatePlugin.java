/*
 * Guides the user through a wizard step that picks companies, currencies, interest objects and an
 * end date, then trial-calculates interest before letting them continue. Pressing "next" runs
 * beforeDoOperation, which calculates interest for each matching object and validates the results.
 * If nothing cancels the step, it stores the result as JSON in the page cache. afterDoOperation
 * then reads that cache through getNavFilterMap, returns the filter map to the parent view and
 * closes, so the two handlers must run in that order. Subclasses supply the start date per object,
 * the pre-interest flag, extra object filters, the error tips and the business type.
 */
package kd.tmc.ifm.formplugin.bankint;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.IntObjectTypeEnum;
import kd.tmc.ifm.helper.InterestCalcHelper;

public abstract class AbstractBankIntNavigatePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit intObjectF7 = this.getControl("intobject");
        intObjectF7.addBeforeF7SelectListener(this);

        DateEdit endIntDateControl = this.getControl("endintdate");
        // Caps the end-date picker at today, so a trial calculation cannot run to a future date.
        endIntDateControl.setMaxDate(DateUtils.getCurrentDate());
        // The "next" operation key is then handled in beforeDoOperation and afterDoOperation.
        this.addClickListeners("next");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "company":
            case "currency":
            case "intsource":
                // Clears the chosen interest objects so a selection made under the previous
                // company, currency or source does not survive the change.
                getModel().setValue("intobject", null);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String property = evt.getProperty().getName();
        if (StringUtils.equals(property, "intobject")) {
            this.initIntObjectFilter(evt);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // 点击下一步的时候
        if (formOperate.getOperateKey().equals("next")) {
            // 试算计息结果
            Map<Object, IntBillInfo> calcInterests = calcInterest();
            // validateIntInfo may cancel args, and the result is only cached when it does not.
            validateIntInfo(args, calcInterests);
            // 计息试算没有问题时，才会走afterDoOperation事件，所以可以把试算结果放在页面缓存中。
            if (!args.isCancel()) {
                getPageCache().put("calcIntResult", JSON.toJSONString(calcInterests));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evtArgs) {
        if (StringUtils.equals("next", evtArgs.getOperateKey())) {
            // Only a successful operation returns data, so a cancelled trial leaves the wizard
            // open.
            if (evtArgs.getOperationResult().isSuccess()) {
                //没有问题，参数回传，关闭页面
                getView().returnDataToParent(getNavFilterMap());
                getView().close();
            }
        }
    }

    private List<DynamicObject> getIntObjects() {
        List<DynamicObject> intObjects = new ArrayList<>(16);
        List<Object> intObjectIds = getMultiBaseDataIds("intobject");
        QFilter qfilter;
        // With no explicit selection, every object matching the company, currency and extension
        // filter is used, so the empty case means "all" rather than "none".
        if (CollectionUtils.isEmpty(intObjectIds)) {
            qfilter = getIntObjectFilter();
        } else {
            qfilter = new QFilter("id", "in", intObjectIds);
        }
        // The result is keyed by primary key, and only its values are kept.
        Map<Object, DynamicObject> intObjectMap = TmcDataServiceHelper.loadFromCache("ifm_bankacctintobject", qfilter.toArray());
        if (EmptyUtil.isNoEmpty(intObjectMap)) {
            intObjects.addAll(intObjectMap.values());
        }
        return intObjects;
    }

    private void validateIntInfo(BeforeDoOperationEventArgs args, Map<Object, IntBillInfo> calcInterests) {
        // 计息对象为空时的提示
        List<DynamicObject> intObjects = getIntObjects();
        // The empty-object check runs first, so the user sees the more basic error when both would
        // apply.
        if (EmptyUtil.isEmpty(intObjects)) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有符合要求的计息对象。","AbstractBankIntNavigatePlugin_0","tmc-ifm-formplugin"));
            args.setCancel(true);
            return;
        }
        // 计息对象都没有计算出利息
        if (CollectionUtils.isEmpty(calcInterests)) {
            this.getView().showErrorNotification(getNoIntTip());
            args.setCancel(true);
            return;
        }

        // Only reached when objects exist and at least one has interest.
        validateOnWayBill(args, calcInterests);

    }

    private QFilter getIntObjectFilter() {
        // Only enabled objects of the bank account type qualify, and an empty company or currency
        // selection leaves that dimension unrestricted.
        QFilter qFilter = new QFilter("enable", "=", "1");
        List<Object> companyIds = this.getMultiBaseDataIds("company");
        List<Object> currencyIds = this.getMultiBaseDataIds("currency");
        if (EmptyUtil.isNoEmpty(companyIds)) {
            qFilter.and(new QFilter("intobject.company.id", "in", companyIds));
        }
        if (EmptyUtil.isNoEmpty(currencyIds)) {
            qFilter.and(new QFilter("currency", "in", currencyIds));
        }
        qFilter.and(new QFilter("biztype", "=", IntObjectTypeEnum.BANKACCT.getValue()));
        // The subclass adds conditions by mutating this same filter in place.
        addExtendFilter(qFilter);
        return qFilter;
    }

    private Map<String, Object> getNavFilterMap() {
        IDataModel model = getModel();
        Map<String, Object> dataMap = new HashMap<>(16);
        // Company and currency are multi-basedata collections and are omitted from the map when
        // empty.
        DynamicObjectCollection company = (DynamicObjectCollection) model.getValue("company");
        if (EmptyUtil.isNoEmpty(company)) {
            dataMap.put("company", company);
        }
        DynamicObjectCollection currency = (DynamicObjectCollection) model.getValue("currency");
        if (EmptyUtil.isNoEmpty(currency)) {
            dataMap.put("currency", currency);
        }

        dataMap.put("biztype", getBizType());
        Date endDate = (Date) model.getValue("endintdate");

        // Uses the same yyyy-MM-dd pattern that initFilterView parses, so the date round-trips as
        // a string.
        dataMap.put("endintdate", DateUtils.formatString(endDate, "yyyy-MM-dd"));

        String intSource = (String) model.getValue("intsource");
        dataMap.put("intsource", intSource);
        dataMap.put("objecttype", "ifm_bankacctintobject");

        // Reloads the objects from the current form values and serializes them with the interest
        // object metadata so the parent can rebuild them.
        List<DynamicObject> intObjects = getIntObjects();
        dataMap.put("intObjects", DynamicObjectSerializeUtil.serialize(intObjects.toArray(), EntityMetadataCache.getDataEntityType("ifm_bankacctintobject")));

        // Reads the JSON string that beforeDoOperation stored under the same key.
        dataMap.put("calcIntResult", getPageCache().get("calcIntResult"));
        return dataMap;
    }


    private void initIntObjectFilter(BeforeF7SelectEvent evt) {
        QFilter filter = getIntObjectFilter();
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        // Ids passed in the "loanIds" custom parameter are excluded from the picker.
        Object objectIds = this.getView().getFormShowParameter().getCustomParams().get("loanIds");
        if (EmptyUtil.isNoEmpty(objectIds)) {
            filter.and("id", "not in", objectIds);
        }
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    private List<Object> getMultiBaseDataIds(String fieldName) {
        DynamicObjectCollection baseData = (DynamicObjectCollection) this.getModel().getValue(fieldName);
        // Empty rows are skipped, and each remaining row yields the primary key of its
        // "fbasedataid" object.
        return baseData.stream().filter(EmptyUtil::isNoEmpty)
                .map(v -> v.getDynamicObject("fbasedataid"))
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
    }

    //计息时间-计息起始日
    private Map<Object, IntBillInfo> calcInterest() {
        // Keyed by interest object primary key, which validateOnWayBill later uses as the id set
        // to check.
        Map<Object, IntBillInfo> currentInt = new HashMap<>(16);
        Date endIntDate = (Date) getModel().getValue("endintdate");

        //取出页面选择的计息对象
        List<DynamicObject> intObjects = getIntObjects();
        for (DynamicObject intObject : intObjects) {
            // The start date varies per object through the subclass, while the end date is the
            // single form value.
            Date beginDate = getStartDate(intObject);
            //传入从计息对象中拿到参数来计算计息利息的接口中
            boolean isCalOverInt = intObject.getBoolean("iscaloverint");
            String intSource = intObject.getString("datasource");
            // The source passed here is the object's own "datasource" field, not the form's
            // "intsource" value.
            IntBillInfo callInt = InterestCalcHelper.callBankInt(intObject, beginDate, endIntDate, isCalOverInt, isPreInt(), intSource);
            // Objects with no result or an empty amount are left out, which can make the returned
            // map empty.
            if (EmptyUtil.isNoEmpty(callInt) && EmptyUtil.isNoEmpty(callInt.getAmount())) {
                currentInt.put(intObject.getPkValue(), callInt);
            }
        }
        return currentInt;
    }


    /**
     * 自定义初始化引导参数
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so the caller's parameters overwrite the default field values.
        initFilterView();
    }


    public void initFilterView() {
        //获取前端操作参数
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        // initParams is an optional map whose keys "endintdate", "orgs" and "currencys" are each
        // applied independently when present.
        Object initParams = customParam.get("initParams");
        if (EmptyUtil.isNoEmpty(initParams)) {
            Map params = (Map) initParams;
            if (params.containsKey("endintdate")) {
                getModel().setValue("endintdate", DateUtils.stringToDate((String) params.get("endintdate"), "yyyy-MM-dd"));
                // 赋值后置为不能编辑
                this.getView().setEnable(false, "endintdate");
                this.getView().updateView("endintdate");
            }
            if (params.containsKey("orgs")) {
                // The value is a JSON set of ids whose elements are converted through toString,
                // e.g. ["1001","1002"] becomes 1001L and 1002L.
                Set orgs = SerializationUtils.fromJsonString(params.get("orgs").toString(), Set.class);
                getModel().setValue("company", orgs.stream().map(s -> Long.parseLong(s.toString())).toArray());
                this.getView().updateView("company");
            }
            if (params.containsKey("currencys")) {
                // Currencies are applied the same way as organizations, as a set of ids parsed to
                // Long.
                Set currencys = SerializationUtils.fromJsonString(params.get("currencys").toString(), Set.class);
                getModel().setValue("currency", currencys.stream().map(s -> Long.parseLong(s.toString())).toArray());
                this.getView().updateView("currency");
            }
        }
    }

    private void validateOnWayBill(BeforeDoOperationEventArgs args, Map<Object, IntBillInfo> calcInterests) {
        // Only objects that actually produced interest are checked for in-progress bills.
        Set<Object> intObjectIds = calcInterests.keySet();
        // 查询这些计息对象是否存在在途的批量单据，提示使用
        Map<Object, DynamicObject> onWayBillMap = TmcDataServiceHelper.loadFromCache("ifm_intbill_batch_bank", new QFilter[]{new QFilter("entry.intobject", "in", intObjectIds)
                , new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()),
                new QFilter("biztype", "=", getBizType())});
        if (onWayBillMap.size() > 0) {
            // 返回计息对象的编号即可，存在性质相同的计息对象在多个单据中使用的情况。
            StringJoiner intObjectNumbers = new StringJoiner(",");
            for (Map.Entry<Object, DynamicObject> entry : onWayBillMap.entrySet()) {
                DynamicObject onWayBill = entry.getValue();
                DynamicObjectCollection rows = onWayBill.getDynamicObjectCollection("entry");
                // Other rows of a matched bill are ignored, so only numbers of objects in this
                // trial are reported.
                rows.stream().map(v -> v.getDynamicObject("intobject")).filter(v -> intObjectIds.contains(v.getPkValue())).forEach(v -> intObjectNumbers.add(v.getString("number")));
            }

            this.getView().showErrorNotification(getExistIntBillTip(intObjectNumbers.toString()));
            // Cancelling here stops the result from being cached and the wizard from closing.
            args.setCancel(true);
        }

    }


    protected abstract boolean isPreInt();

    /**
     * Supplies each object's calculation start date, paired with the form's end date.
     */
    protected abstract Date getStartDate(DynamicObject intObject);

    /**
     * Receives the base object filter and adds conditions to it in place, affecting both the
     * picker and the default object set.
     */
    protected abstract void addExtendFilter(QFilter qFilter);

    protected abstract String getNoIntTip();

    protected abstract String getExistIntBillTip(String numbers);

    protected abstract String getBizType();
}
