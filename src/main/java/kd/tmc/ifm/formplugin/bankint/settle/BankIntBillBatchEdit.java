/*
 * Edit form plugin for bank interest batch bills, used by both the accrual batch and the
 * settlement batch; isPreInt tells them apart by form id. On a new bill, the navparam custom
 * parameter supplies the business type, the date, the interest objects and the calculated results,
 * and each object becomes one entry row. Adding rows opens a modal navigation form, and its close
 * callback appends rows the same way. Deleting rows first unsubmits and deletes their linked
 * interest bills, then saves the batch. Row clicks, data binding and every finished operation load
 * one row's details into header fields.
 */
package kd.tmc.ifm.formplugin.bankint.settle;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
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
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.BatchIntHelper;

/**
 * @Desc:银行利息批量单据编辑插件
 */
public class BankIntBillBatchEdit extends AbstractFormPlugin implements HyperLinkClickListener, RowClickEventListener {

    /**
     * Cached navparam custom parameter, filled lazily by getNavParam and read when a new bill is
     * created.
     */
    private JSONObject navParam = null;

    /**
     * One listener on the entry grid handles both hyperlink clicks (amount and detail number) and
     * row selection.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = getControl("entry");
        entryGrid.addHyperClickListener(this);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        if(StringUtils.equals("entry", entryGrid.getKey())){
            int index = evt.getRow();
            // A negative row index means no real row was clicked, so the header details are left
            // as they are.
            if (index < 0) {
                return;
            }
            loanIntEntry(index);
        }
    }
    /**
     * Copies the row's detail number and interest object name into the header, then lets
     * BatchIntHelper fill the rest of the detail area for that row. Nothing happens if the row
     * entity is empty.
     */
    private void loanIntEntry(int index) {
        DynamicObject entry =  this.getModel().getEntryRowEntity("entry", index);
        if(EmptyUtil.isNoEmpty(entry)){
            getModel().setValue("intnum", entry.getString("intdetailnum"));
            getModel().setValue("preloannum", entry.getDynamicObject("intobject").get("name"));
            BatchIntHelper.loanIntDetailInfo(entry,this,getModel());
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        // After binding, the first row's details are shown by default.
        loanIntEntry(0);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        JSONObject navParam = this.getNavParam();

        String bizType = navParam.getString("biztype");
        this.getModel().setValue("biztype", bizType);

        // The end date arrives as a yyyy-MM-dd string and becomes the header business date.
        // initParams later sends this date back to the navigation form as endintdate.
        Date endDate = DateUtils.stringToDate((String)navParam.get("endintdate"), "yyyy-MM-dd");
        getModel().setValue("bizdate", endDate);

        this.loadIntDetail();
    }

    /**
     * Runs the row-delete check and the linked-bill cleanup before the standard delete runs, and
     * replaces the standard add-row operation with the navigation form.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();

        switch (operateKey) {
            case "deleteentryloans":
                // 校验分录是否可删除
                String errMsg = this.checkLoansEntry();
                if (EmptyUtil.isNoEmpty(errMsg)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(errMsg);
                    return;
                }
                // Linked interest bills are removed while the selected rows still exist, because
                // dealInterest reads the selected row indexes.
                dealInterest();
                break;
            case "addentryloans":
                // The standard add-row operation is cancelled; rows arrive through closedCallBack
                // instead.
                args.setCancel(true);
                openAddNewNavigateForm(this.initParams());
                break;
        }
    }
    private void openAddNewNavigateForm(FormShowParameter showParameter) {
        String formid = "ifm_navigate_bank_addnew";
        // The accrual batch uses the general bank navigation form. The settlement batch entity
        // uses the account navigation form, the same form its list plugin opens.
        if("ifm_intbill_batch_bank".equals(this.getView().getEntityId())){
            formid = "ifm_naviacctbank_addnew";
        }
        showParameter.setFormId(formid);
        showParameter.getCustomParams().put("entity", this.getView().getEntityId());
        showParameter.getCustomParams().put("formid", this.getView().getEntityId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id set here must match the one checked in closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_FILTER"));
        this.getView().showForm(showParameter);
    }

    /**
     * Builds the navigation parameters from the current rows. The ids of their interest objects
     * (loanIds) are excluded there, and the orgs and currencys sets carry the distinct company and
     * currency ids as strings.
     */
    private FormShowParameter initParams(){
        Map<String, Object> initParams = new HashMap<>();
        // 新增界面初始化参数
        FormShowParameter showParameter = new FormShowParameter();

        DynamicObjectCollection entrys = getModel().getEntryEntity("entry");
        List<Object> loanIds = entrys.stream().map((dny) -> {
            return dny.getDynamicObject("intobject").getPkValue();
        }).collect(Collectors.toList());

        showParameter.getCustomParams().put("loanIds", loanIds);

        // Both batches pass their business date, which afterCreateNewData set from the end date.
        initParams.put("endintdate", getModel().getValue("bizdate"));

        // Using sets removes duplicates, so three rows of one company give a single org id.
        Set<String> orgIds = new HashSet<>(entrys.size());
        Set<String> currenyIds = new HashSet<>(entrys.size());
        Iterator dyn = entrys.iterator();
        while (dyn.hasNext()){
            DynamicObject temp = (DynamicObject) dyn.next();
            orgIds.add(temp.getDynamicObject("company").getPkValue().toString());
            currenyIds.add(temp.getDynamicObject("currency").getPkValue().toString());
        }

        initParams.put("orgs", orgIds);
        initParams.put("currencys", currenyIds);

        showParameter.getCustomParams().put("initParams", initParams);
        return showParameter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // A close without return data does nothing.
        if(StringUtils.equals("CLOSE_BAKE_KEY_FILTER" ,evt.getActionId()) && null != evt.getReturnData()){
            Map<String, Object> navparam = (Map<String, Object>) evt.getReturnData();
            String intObjectStr = navparam.get("intObjects").toString();
            Object[] intObjects = DynamicObjectSerializeUtil.deserialize(intObjectStr, EntityMetadataCache.getDataEntityType("ifm_bankacctintobject"));
            // Results are keyed by interest object primary key. An object with no result is
            // skipped and gets no row.
            Map<Object, IntBillInfo> calcIntResult =JSON.parseObject(navparam.get("calcIntResult").toString(), new TypeReference<Map<Object, IntBillInfo>>() {}, new Feature[0]);
            List<Map<String, Object>> dataMap = new ArrayList(intObjects.length);
            for (Object obj : intObjects) {
                DynamicObject intObject = (DynamicObject) obj;
                IntBillInfo intBill = calcIntResult.get(intObject.getPkValue());
                if(!EmptyUtil.isEmpty(intBill)){
                    this.fillIntDetail(dataMap, intBill, intObject);
                }
            }
            // Unlike loadIntDetail, this fill passes false, so the new rows are filled into the
            // existing entry.
            TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel)this.getModel(), dataMap, false);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();

        if("submit".equals(operateKey)){
            // After submit the view is refreshed to show the stored state.
            this.getView().updateView();
        }else if("deleteentryloans".equals(operateKey)){
            //删除分录后保存单据
            this.getView().invokeOperation("save");
        }
        // Whatever the operation, the header details are reloaded from the first row.
        loanIntEntry(0);
    }

    //删除分录时候
    private void dealInterest(){

        //删除分录 处理分录下所有利息单以及数据
        DynamicObjectCollection cl = getModel().getEntryEntity("entry");
        EntryGrid entryGrid = this.getControl("entry");
        // Selected row indexes refer to the entry collection above.
        int[] indexs = entryGrid.getSelectRows();

        OperateOption operateOption = OperateOption.create();
        // Both operations below run with the WF variable set to "TRUE".
        operateOption.setVariableValue("WF", "TRUE");
        // Rows of the accrual batch link to accrual bills, the others to settlement bills.
        String intBillType = this.isPreInt() ? "ifm_preintbill_bank" : "ifm_currentintbill_bank";
        for (int i = 0; i < indexs.length; i++) {
            // Rows with an empty intbillid have no linked bill and are skipped.
            Long id = cl.get(indexs[i]).getLong("intbillid");
            if(EmptyUtil.isNoEmpty(id)){
                // 数据不存在，不执行服务
                if(!TmcDataServiceHelper.exists(id, intBillType)){
                    continue;
                }
                // The linked bill is unsubmitted before it is deleted.
                TmcOperateServiceHelper.execOperate("unsubmit", intBillType, new Object[] {id}, operateOption, true);
                TmcOperateServiceHelper.execOperate("delete", intBillType, new Object[] {id}, operateOption, true);
            }
        }
    }
    /**
     * 表体删除校验
     * @return 错误信息
     */
    private String checkLoansEntry() {

        DynamicObjectCollection cl = getModel().getEntryEntity("entry");
        EntryGrid entryGrid = this.getControl("entry");
        int[] indexs = entryGrid.getSelectRows();

        // If every row is selected, deletion is refused, because at least one row must remain. For
        // example, selecting 3 of 3 rows gives this message, while 2 of 3 gives an empty string.
        if(cl.size() == indexs.length){
            return ResManager.loadKDString("至少有一条分录", "CurrentPreIntBillBatchEdit_0", "tmc-ifm-formplugin");
        }
        return "";
    }

    /**
     * Creates one row per interest object from the navigation payload. An object with no
     * calculated result is skipped.
     */
    private void loadIntDetail() {

        JSONObject navParam = this.getNavParam();
        String intObjectStr = navParam.getString("intObjects");
        Object[] intObjects = DynamicObjectSerializeUtil.deserialize(intObjectStr
                , EntityMetadataCache.getDataEntityType("ifm_bankacctintobject"));
        Map<Object, IntBillInfo> calcIntResult = JSON.parseObject(navParam.getString("calcIntResult"), new TypeReference<Map<Object, IntBillInfo>>() {}, new Feature[0]);
        List<Map<String, Object>> dataMap = new ArrayList(intObjects.length);
        for (Object obj : intObjects) {
            DynamicObject intObject = (DynamicObject) obj;
            IntBillInfo intBill = calcIntResult.get(intObject.getPkValue());
            if(!EmptyUtil.isEmpty(intBill)){
                this.fillIntDetail(dataMap, intBill, intObject);
            }
        }
        TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel)this.getModel(), dataMap);
    }

    /**
     * Builds one entry row map: company, interest object, currency, dates and day count, comment,
     * amounts, and the whole result serialized for the detail view.
     */
    private void fillIntDetail(List<Map<String, Object>> dataMap, IntBillInfo intBill, DynamicObject intObject) {

        Map<String, Object> detailMap = new HashMap(16);

        // 利息台账-账户-组织
        detailMap.put("company", intObject.getDynamicObject("org"));
        // 计息对象
        detailMap.put("intobject", intObject.getPkValue());

        DynamicObject currency = intObject.getDynamicObject("currency");
        detailMap.put("currency", currency);

        // 起息日
        Date beginDate = intBill.getBeginDate();
        detailMap.put("startdate", beginDate);
        // 止息日
        Date endDate = intBill.getEndDate();
        detailMap.put("enddate", endDate);

        // 利息天数
        if(beginDate != null && endDate != null) {
            // The day count is one more than the TermHelper difference, so a difference of 30
            // stores 31 days. It is left unset when either date is missing.
            detailMap.put("intdays", TermHelper.getDiffDays(beginDate, endDate)+1);
        }
        // 组织
        detailMap.put("company", intObject.getDynamicObject("org"));
        // 币别
        currency = intObject.getDynamicObject("currency");
        detailMap.put("currency", currency);
        // 利息说明
        String intObjectName = intObject.getString("name");
        detailMap.put("intcomment", this.genIntComment(intObjectName,
                intBill.getBizDate(), currency, intBill.getAmount()));

        List<IntBillDetailInfo> details = intBill.getDetails();
        // Details are sorted by end date, latest first, before the result is serialized into
        // intdetail_tag below.
        details.sort((first, second) -> second.getEndDate().compareTo(first.getEndDate()));

        detailMap.put("interestamt", intBill.getAmount());
        // The actual amount starts at the calculated amount. Editing it later regenerates the
        // comment in propertyChanged.
        detailMap.put("actualinstamt", intBill.getAmount());

        // 利息明细标签，用于后续利息明细详情的展示
        detailMap.put("intdetail_tag", SerializationUtils.toJsonString(intBill));
        dataMap.add(detailMap);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only an edit to actualinstamt is handled. The row's comment is rebuilt with the new
        // amount.
        if(StringUtils.equals("actualinstamt", e.getProperty().getName())){
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            DynamicObject currentEntry = this.getModel().getEntryRowEntity("entry", entryCurrentRowIndex);
            QFilter filter = new QFilter("id", "=", currentEntry.getDynamicObject("intobject").getPkValue());
            // The interest object name is reloaded from the database using the row's interest
            // object id.
            DynamicObject intObject = TmcDataServiceHelper.loadSingle("ifm_bankacctintobject", "intobject,name", filter.toArray());

            // 自动修改利息说明
            String intObjectName = intObject.getString("name");
            DynamicObject currency = currentEntry.getDynamicObject("currency");
            // This comment uses the header business date, while fillIntDetail used the business
            // date of the calculation result.
            Date bizDate = (Date)this.getModel().getValue("bizdate");
            BigDecimal intAmt = currentEntry.getBigDecimal("actualinstamt");

            this.getModel().setValue("intcomment", this.genIntComment(intObjectName,
                    bizDate , currency, intAmt), entryCurrentRowIndex);
        }
    }

    /**
     * Fills the localized pattern in order with the object name, the yyyy-MM-dd date, the currency
     * name and the amount.
     */
    private String genIntComment(String intObjectName, Date bizDate, DynamicObject currency, BigDecimal intAmt) {
        return String
                .format(ResManager.loadKDString(
                        "%1$s，%2$s收息%3$s%4$s", "BankIntBillBatchEdit_0", "tmc-ifm-formplugin"),
                        intObjectName,
                        DateUtils.formatString(bizDate, "yyyy-MM-dd"),
                        currency.getString("name"),
                        intAmt);
    }

    private JSONObject getNavParam() {
        // The value is read from custom params only while the cache is empty.
        if (EmptyUtil.isEmpty(navParam)) {
            Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
            this.navParam = (JSONObject)param.get("navparam");
        }
        return navParam;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // 利息明细
        String fieldName = evt.getFieldName();
        // Clicking the interest amount opens the calculation details; clicking the detail number
        // opens the linked interest bill.
        if (fieldName.equals("interestamt")) {
            this.showIntDetailForm(evt.getRowIndex());
        } else if(fieldName.equals("intdetailnum")) {
            // 当前结息单的利息明细单
            this.showIntBillForm(evt.getRowIndex());
        }
    }

    private void showIntDetailForm(int index) {
        FormShowParameter parameter = new FormShowParameter();
        DynamicObject entry = this.getModel().getEntryRowEntity("entry", index);
        // The serialized result saved by fillIntDetail is passed to a read-only modal detail form
        // along with the row currency.
        String callIntStr = entry.getString("intdetail_tag");
        parameter.getCustomParams().put("intdetail", callIntStr);
        parameter.getCustomParams().put("currency",entry.getDynamicObject("currency").getPkValue());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setFormId("ifm_intbill_detail");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    private void showIntBillForm(int index) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setStatus(OperationStatus.EDIT);
        // Opens the row's linked bill in edit mode in a new main tab. The bill entity depends on
        // which batch this is.
        parameter.setPkId(this.getModel().getValue("intbillid", index));
        String formId =this.isPreInt()? "ifm_preintbill_bank": "ifm_currentintbill_bank";
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    private boolean isPreInt() {
        String formId= this.getView().getFormShowParameter().getFormId();
        // True only when this view was opened as the batch accrual bill.
        return formId.equals("ifm_accrual_batch_bank");
    }

}
