/*
 * Form plugin for a batch current-interest bill whose "entry" grid holds one row per interest
 * object with its calculated interest. Rows come from navigation results in two ways: the
 * loadIntDetail override reads the "navparam" custom parameter, and closedCallBack reads the data
 * returned by the modal add-new form. Both load the interest objects, match each one to its
 * IntBillInfo result and turn it into a field map through fillIntDetail before batch-filling the
 * grid. Row clicks copy the chosen row's details into header fields. Deleting rows first removes
 * the current interest bills already generated for them and then saves.
 */
package kd.tmc.ifm.formplugin.interest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.IntObjectTypeEnum;
import kd.tmc.ifm.enums.IntSourceEnum;
import kd.tmc.ifm.enums.SettleTypeEnum;
import kd.tmc.ifm.helper.BatchIntHelper;

/**
 * 活期计息单批量处理
 */
public class CurrentIntBillBatchEdit extends AbstractIntBillBatchEdit implements RowClickEventListener {
    /**
     * Action id given to the add-new form's close callback; closedCallBack handles returned data
     * only when the event carries this id.
     */
    private static final String CLOSE_BAKE_KEY_FILTER = "CLOSE_BAKE_KEY_FILTER";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here is what makes entryRowClick fire for clicks on the "entry" grid.
        EntryGrid entryGrid = this.getControl("entry");
        entryGrid.addRowClickListener(this);
    }

    /**
     * 处理分录点击逻辑
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("entry", entryGrid.getKey())) {
            int index = evt.getRow();
            // A negative row means no concrete row was clicked, so nothing is loaded.
            if (index < 0) {
                return;
            }
            loanIntEntry(index);
        }
    }

    /**
     * 分录行点击
     */
    private void loanIntEntry(int index) {
        DynamicObject entry = this.getModel().getEntryRowEntity("entry", index);
        // The header shows the clicked row's detail number; preloannum changes only when the row
        // has an interest object, otherwise the previous value stays.
        getModel().setValue("intnum", entry.getString("intdetailnum"));
        DynamicObject intObj = entry.getDynamicObject("intobject");
        if (EmptyUtil.isNoEmpty(intObj)) {
            getModel().setValue("preloannum", intObj.get("name"));
        }
        // BatchIntHelper receives the row, this plugin and the model to load the rest of the row's
        // detail display.
        BatchIntHelper.loanIntDetailInfo(entry, this, this.getModel());
    }

    @Override
    public void afterBindData(EventObject e) {
        // Loads row 0 once data is bound, so the header shows the first row before any click.
        loanIntEntry(0);
    }

    /**
     * 新建单据时按利息来源设置摘要说明
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The description template depends on the header interest source: INNERACCT gets the
        // inner-account pattern, and every other source gets the subject pattern.
        String intSource = (String) getModel().getValue("intsource");
        String description;
        if (StringUtils.equals(IntSourceEnum.INNERACCT.getValue(), intSource)) {// 内部账户
            description = ResManager.loadKDString("内部账号+【账号】+【结息日期】+收息+【币种】+【利息金额】", "CurrentIntBillBatchEdit_0", "tmc-ifm-formplugin", new Object[0]);
        } else {// 其他
            description = ResManager.loadKDString("科目+【计息对象名称】+【结息日期】+收息+【币种】+【利息金额】", "CurrentIntBillBatchEdit_1", "tmc-ifm-formplugin", new Object[0]);
        }
        getModel().setValue("description", description);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // For row deletion, validation comes first; an error cancels the operation and shows a
        // tip. Otherwise the generated bills are removed while the grid selection still points at
        // the rows being deleted.
        if ("deleteentryloans".equals(operateKey)) {
            // 分录校验
            String errMsg = checkLoansEntry();
            if (EmptyUtil.isNoEmpty(errMsg)) {
                args.setCancel(true);
                this.getView().showTipNotification(errMsg);
                return;
            }
            dealInterest();

        } else if ("addentryloans".equals(operateKey)) {
            // 新增明细
            args.setCancel(true);

            openAddNewNavigateForm(initParams());
        }
    }

    /**
     * 新增明细
     */
    private void openAddNewNavigateForm(FormShowParameter showParameter) {
        showParameter.setFormId("ifm_navigate_addnew");
        // 传点单数据包给导航页面
        showParameter.getCustomParams().put("entity", this.getEntityName());
        showParameter.getCustomParams().put("formid", this.getEntityName());
        // 设置弹出类型为模态
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback targets this plugin with CLOSE_BAKE_KEY_FILTER, which is what
        // closedCallBack checks.
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_BAKE_KEY_FILTER));
        this.getView().showForm(showParameter);
    }

    private FormShowParameter initParams() {
        Map<String, Object> initParams = new HashMap<>();
        FormShowParameter showParameter = new FormShowParameter();
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        // Passes the interest-object ids of the rows already present. Each row's intobject is
        // dereferenced, so every row needs one.
        List loanIds = entrys.stream().map(dny -> dny.getDynamicObject("intobject").getPkValue()).collect(Collectors.toList());
        showParameter.getCustomParams().put("loanIds", loanIds);
        if (EmptyUtil.isNoEmpty(this.getModel().getValue("settlecenter"))) {
            initParams.put("settlecenter", ((DynamicObject) this.getModel().getValue("settlecenter")).getPkValue());
        }
        initParams.put("bizdate", this.getModel().getValue("bizdate"));
        // The interest source is chosen from the first row only, so at least one row must exist.
        // An INTERNAL first row gives INNERACCT; any other biztype gives ACCOUNTVIEW and also sets
        // currentInt to "true".
        if (IntObjectTypeEnum.INTERNAL.getValue().equals(entrys.get(0).getDynamicObject("intobject").get("biztype"))) {
            initParams.put("intsource", IntSourceEnum.INNERACCT.getValue());
        } else {
            initParams.put("intsource", IntSourceEnum.ACCOUNTVIEW.getValue());
            initParams.put("currentInt", "true");
        }
        // Sets remove duplicates. For example, three rows spread over two companies in one
        // currency give two org ids and one currency id.
        Set<String> orgIds = new HashSet(entrys.size());
        Set<String> currenyIds = new HashSet(entrys.size());
        for (DynamicObject dyn : entrys) {
            orgIds.add(dyn.getDynamicObject("company").getPkValue().toString());
            currenyIds.add(dyn.getDynamicObject("currency").getPkValue().toString());
        }
        initParams.put("orgs", orgIds);
        initParams.put("currencys", currenyIds);
        showParameter.getCustomParams().put("initParams", initParams);
        return showParameter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Callbacks with another action id, or a close without return data, leave the grid
        // unchanged.
        if (StringUtils.equals(CLOSE_BAKE_KEY_FILTER, evt.getActionId()) && null != evt.getReturnData()) {
            // 获取导航页面传递过来的账号信息
            Map<?, ?> navParam = (Map<?, ?>) evt.getReturnData();

            // intObjects is a JSON list of ids, and objecttype names the entity they are loaded
            // from.
            List<Object> ids = SerializationUtils.fromJsonString(navParam.get("intObjects").toString(), List.class);
            String entityName = navParam.get("objecttype").toString();
            DynamicObject[] intObjects = TmcDataServiceHelper.load(entityName, "biztype,intobject,org,currency,name,id", new QFilter[]{new QFilter("id", "in", ids)});

            // calcIntResult maps interest-object keys to their calculated bills and is parsed with
            // fastjson's TypeReference.
            Map<Object, IntBillInfo> calcIntResult = JSON.parseObject(navParam.get("calcIntResult").toString(),
                    new TypeReference<Map<Object, IntBillInfo>>() {
                    }, new Feature[0]);

            // Here endintdate arrives as a yyyyMMdd string, while loadIntDetail reads it with
            // getDate.
            Date endIntDate = DateUtils.stringToDate(navParam.get("endintdate").toString(), "yyyyMMdd");
            List<Map<String, Object>> dataMap = new ArrayList<>(intObjects.length);
            for (DynamicObject intObject : intObjects) {
                IntBillInfo intBill = calcIntResult.get(intObject.getPkValue());
                // Objects without a calculation result are skipped, so they produce no row.
                if (EmptyUtil.isEmpty(intBill)) {
                    continue;
                }
                fillIntDetail(dataMap, intBill, intObject, endIntDate);
            }
            TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel) this.getModel(), dataMap, false);
        }
    }


    /**
     * 操作后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After submit the view is refreshed. After a row deletion a save is triggered, so the
        // reduced grid is persisted. Every operation then reloads row 0 into the header.
        if ("submit".equals(operateKey)) {
            this.getView().updateView();
        } else if ("deleteentryloans".equals(operateKey)) {
            this.getView().invokeOperation("save");
        }
        loanIntEntry(0);
    }


    /**
     * 删除所选分录已生成的利息单
     */
    private void dealInterest() {
        DynamicObjectCollection cl = this.getModel().getEntryEntity("entry");
        // The selected indexes refer to positions in cl, which is read from the same model.
        int[] indexs = this.<EntryGrid>getControl("entry").getSelectRows();
        OperateOption operateOption = OperateOption.create();
        // The same option, with variable WF set to "TRUE", is passed to both operations below.
        operateOption.setVariableValue("WF", "TRUE");
        for (int i = 0; i < indexs.length; i++) {
            Long id = cl.get(indexs[i]).getLong("intbillid");
            // Only rows with an intbillid that still exists as an ifm_currentintbill are
            // processed. Unsubmit runs before delete, so the delete acts on an unsubmitted bill.
            if (EmptyUtil.isNoEmpty(id) && TmcDataServiceHelper.exists(id, "ifm_currentintbill")) {
                TmcOperateServiceHelper.execOperate("unsubmit", "ifm_currentintbill", new Object[]{id}, operateOption, true);
                TmcOperateServiceHelper.execOperate("delete", "ifm_currentintbill", new Object[]{id}, operateOption, true);
            }
        }
    }

    /**
     * 分录校验
     */
    private String checkLoansEntry() {
        DynamicObjectCollection cl = this.getModel().getEntryEntity("entry");
        int[] indexs = this.<EntryGrid>getControl("entry").getSelectRows();
        // Deleting every row is refused. With 3 rows and 3 selected the message is returned; with
        // 2 selected an empty string lets the deletion proceed. An empty grid with nothing
        // selected also returns the message.
        if (cl.size() == indexs.length) {
            return ResManager.loadKDString("至少有一条分录", "CurrentPreIntBillBatchEdit_0", "tmc-ifm-formplugin", new Object[0]);
        }
        return "";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only edits to actualinstamt rebuild the comment, and only for the grid's current row.
        if (StringUtils.equals("actualinstamt", e.getProperty().getName())) {
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            DynamicObject currentEntry = this.getModel().getEntryRowEntity("entry", entryCurrentRowIndex);
            String intSource = (String) getModel().getValue("intsource");
            // The type comes from the header interest source, not from the row's interest object.
            String bizType = StringUtils.equals(IntSourceEnum.INNERACCT.getValue(), intSource) ? IntObjectTypeEnum.INTERNAL.getValue() : IntObjectTypeEnum.EXTERNAL.getValue();
            QFilter filter = new QFilter("id", "=", currentEntry.getDynamicObject("intobject").getPkValue());
            String intObjectName;
            // For inner accounts the name is the referenced account's bank account number from
            // ifm_intobject; otherwise it is the name stored on ifm_extintobject.
            if (StringUtils.equals(IntSourceEnum.INNERACCT.getValue(), intSource)) {// 内部账户
                DynamicObject intObject = TmcDataServiceHelper.loadSingle("ifm_intobject", "intobject", filter.toArray());
                intObjectName = intObject.getDynamicObject("intobject").getString("bankaccountnumber");
            } else {// 其他
                DynamicObject intObject = TmcDataServiceHelper.loadSingle("ifm_extintobject", "intobject,name", filter.toArray());
                intObjectName = intObject.getString("name");
            }
            DynamicObject currency = currentEntry.getDynamicObject("currency");
            Date bizDate = (Date) this.getModel().getValue("bizdate");
            BigDecimal intAmt = currentEntry.getBigDecimal("actualinstamt");
            // This rebuilt comment uses the header bizdate, whereas fillIntDetail uses the bill's
            // own bizDate.
            this.getModel().setValue("intcomment", genIntComment(bizType, intObjectName, bizDate, currency, intAmt), entryCurrentRowIndex);
        }
    }

    /**
     * 加载利息细单信息
     */
    @Override
    public void loadIntDetail() {
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        JSONObject navParam = (JSONObject) param.get("navparam");
        // Without a navigation parameter the grid is not pre-filled.
        if (navParam == null) {
            return;
        }
        String entityName = navParam.getString("objecttype");
        List<Object> ids = SerializationUtils.fromJsonString(navParam.get("intObjects").toString(), List.class);
        // The load mirrors closedCallBack: ids from the JSON list, entity from objecttype, and the
        // same field list.
        DynamicObject[] intObjects = TmcDataServiceHelper.load(entityName, "biztype,intobject,org,currency,name,id", new QFilter[]{new QFilter("id", "in", ids)});
        Map<Object, IntBillInfo> calcIntResult = JSON.parseObject(navParam.getString("calcIntResult"),
                new TypeReference<Map<Object, IntBillInfo>>() {
                }, new Feature[0]);

        Date endIntDate = navParam.getDate("endintdate");
        List<Map<String, Object>> dataMap = new ArrayList<>(intObjects.length);
        for (DynamicObject intObject : intObjects) {
            IntBillInfo intBill = calcIntResult.get(intObject.getPkValue());
            if (EmptyUtil.isEmpty(intBill)) {
                continue;
            }
            fillIntDetail(dataMap, intBill, intObject, endIntDate);
        }

        // Unlike closedCallBack, this call uses the three-argument batchFillEntity.
        TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel) this.getModel(), dataMap);
    }

    private void fillIntDetail(List<Map<String, Object>> dataMap, IntBillInfo intBill, DynamicObject intObject, Date endIntDate) {
        Map<String, Object> detailMap = new HashMap<>(16);
        String bizType = intObject.getString("biztype");
        DynamicObject currency;
        String intObjectName;
        // For internal objects the bank account is loaded from bd_accountbanks. Company comes from
        // that account, and currency is the first entry of the account's currency collection, so
        // that collection must not be empty.
        if (StringUtils.equals(bizType, IntObjectTypeEnum.INTERNAL.getValue())) {
            DynamicObject bankAcct = TmcDataServiceHelper.loadSingle(intObject.getDynamicObject("intobject").getPkValue(),
                    EntityMetadataCache.getDataEntityType("bd_accountbanks"));
            currency = bankAcct.getDynamicObjectCollection("currency").get(0).getDynamicObject("fbasedataid");
            detailMap.put("inneracct", bankAcct);
            detailMap.put("company", bankAcct.getDynamicObject("company"));
            intObjectName = bankAcct.getString("bankaccountnumber");
        } else {
            // External objects take company from org and currency and name directly from the
            // loaded object.
            detailMap.put("company", intObject.getDynamicObject("org"));
            currency = intObject.getDynamicObject("currency");
            detailMap.put("currency", currency);
            intObjectName = intObject.getString("name");
        }
        // Written again after both branches so internal rows also get a currency.
        detailMap.put("currency", currency);
        detailMap.put("intcomment", genIntComment(bizType, intObjectName, intBill.getBizDate(), currency, intBill.getAmount()));

        Date beginDate = intBill.getBeginDate();
        Date endDate = intBill.getEndDate();
        // Counts both ends: when TermHelper.getDiffDays returns 29, intdays is 30. The value is
        // left out when either date is null.
        if (beginDate != null && endDate != null) {
            detailMap.put("intdays", TermHelper.getDiffDays(beginDate, endDate) + 1);
        }
        detailMap.put("inttype", SettleTypeEnum.JX.getValue());
        detailMap.put("startdate", beginDate);
        detailMap.put("enddate", endDate);
        detailMap.put("intobject", intObject.getPkValue());

        // Principle is the sum of the detail principals; an empty detail list yields zero.
        BigDecimal princple = intBill.getDetails().stream().map(IntBillDetailInfo::getPrinciple).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        detailMap.put("principle", princple);

        List<IntBillDetailInfo> details = intBill.getDetails();
        // Sorts the details in place by end date, latest first, so the rate comes from the
        // latest-ending detail. This needs at least one detail and non-null end dates.
        details.sort((first, second) -> second.getEndDate().compareTo(first.getEndDate()));
        detailMap.put("rate", details.get(0).getRate());

        detailMap.put("interestamt", intBill.getAmount());
        // Actual amount starts equal to the calculated interest. Later edits to it trigger
        // propertyChanged, which rewrites intcomment.
        detailMap.put("actualinstamt", intBill.getAmount());

        // The whole calculated bill is stored as JSON in intdetail_tag alongside the flattened
        // fields.
        detailMap.put("intdetail_tag", SerializationUtils.toJsonString(intBill));
        dataMap.add(detailMap);
    }

    @Override
    public String getEntityName() {
        // Entity number that openAddNewNavigateForm passes to the navigation form.
        return "ifm_intbill_batch_current";
    }

    /**
     * 生成利息明细文本
     */
    private String genIntComment(String bizType, String intObjectName, Date bizDate, DynamicObject currency, BigDecimal intAmt) {
        // Both templates take the same four arguments in order: object name or account number,
        // date as yyyy-MM-dd, currency name, then amount. Only the prefix text differs by type.
        if (StringUtils.equals(bizType, IntObjectTypeEnum.INTERNAL.getValue())) {// 内部账户
            return String.format(ResManager.loadKDString("内部账号%1$s，%2$s收息%3$s%4$s", "CurrentIntBillBatchEdit_2", "tmc-ifm-formplugin", new Object[0]), intObjectName, DateUtils.formatString(bizDate, "yyyy-MM-dd"), currency.getString("name"), intAmt);
        } else {// 其他
            return String.format(ResManager.loadKDString("科目%1$s，%2$s收息%3$s%4$s", "CurrentIntBillBatchEdit_3", "tmc-ifm-formplugin", new Object[0]), intObjectName, DateUtils.formatString(bizDate, "yyyy-MM-dd"), currency.getString("name"), intAmt);
        }
    }
}
