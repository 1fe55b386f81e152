/*
 * Drives a batch form for current-account interest accrual, whose "entry" grid is filled from
 * calculated interest results. Results arrive as a nav parameter when the form loads, or from a
 * modal add-new navigator. genIntDetails loads the interest objects and bank accounts named in a
 * result map, and fillIntDetail turns each account's IntBillInfo into a row map that
 * TmcViewInputHelper.batchFillEntity writes into the grid. Row clicks, data binding and the end of
 * every operation all call loanIntEntry, which copies one row's detail into the header. Deleting
 * rows first unsubmits and deletes their linked current interest bills, then saves.
 */
package kd.tmc.ifm.formplugin.preint;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;
import kd.tmc.ifm.enums.PreIntOperateTypeEnum;
import kd.tmc.ifm.formplugin.interest.AbstractIntBillBatchEdit;
import kd.tmc.ifm.helper.BatchIntHelper;

/**
 * Listens to row clicks on its own "entry" grid, which it registers itself in registerListener, so
 * header fields follow the clicked row.
 */
public class CurrentPreIntBillBatchEdit extends AbstractIntBillBatchEdit implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registration happens here, not in the constructor, because controls are only reachable
        // once the view has registered its listeners.
        EntryGrid entryGrid = this.getControl("entry");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("entry", entryGrid.getKey())) {
            int index = evt.getRow();
            // Negative indexes are ignored, so getEntryRowEntity is never asked for an invalid
            // row.
            if(index < 0) {
                return;
            }
            this.loanIntEntry(index);
        }
    }

    /**
     * Copies the row's detail number and interest object name into the header, then lets
     * BatchIntHelper load the row's interest detail into the form. The index must exist;
     * afterBindData and afterDoOperation pass 0, which relies on the grid keeping at least one row
     * (checkLoansEntry enforces this before deletes).
     */
    private void loanIntEntry(int index) {
        DynamicObject entry = this.getModel().getEntryRowEntity("entry", index);
        this.getModel().setValue("intnum", entry.getString("intdetailnum"));
        // The interest object is optional here; without it preloannum keeps its previous value.
        if (EmptyUtil.isNoEmpty(entry.getDynamicObject("intobject"))) {
            this.getModel().setValue("preloannum", entry.getDynamicObject("intobject").get("name"));
        }
        BatchIntHelper.loanIntDetailInfo(entry, this, this.getModel());
        // Resets the dirty flag so these header-only writes do not count as user changes.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The header shows the first row when the form opens.
        this.loanIntEntry(0);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            // Row deletion is refused when every row is selected; otherwise the linked bills are
            // removed while the selected rows are still in the model.
            case "deleteentryloans":
                String errMsg = this.checkLoansEntry();
                if (EmptyUtil.isNoEmpty(errMsg)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(errMsg);
                    return;
                }
                // dealInterest must run before the entries are removed, because it reads each bill
                // id through the current selected row indexes.
                this.dealInterest();
                break;
            case "addentryloans":
                // The standard add-row operation is cancelled; rows are added only through the
                // navigator form and its close callback.
                args.setCancel(true);
                this.openAddNewNavigateForm(initParams());
                break;
            default :
                break;
        }
    }

    /**
     * Opens the add-new navigator modally, passing this form's entity name under both "entity" and
     * "formid". The callback action id set here is the one closedCallBack checks.
     */
    private void openAddNewNavigateForm(FormShowParameter showParameter) {

        showParameter.setFormId("ifm_navigate_pre_addnew");
        showParameter.getCustomParams().put("entity", this.getEntityName());
        showParameter.getCustomParams().put("formid", this.getEntityName());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_FILTER"));
        this.getView().showForm(showParameter);
    }

    /**
     * Collects the interest object ids of the current rows as "loanIds", plus the settlement
     * center id, business date and distinct company and currency ids for the navigator. Every row
     * is expected to have intobject, company and currency set, and the header settlecenter too,
     * since their primary keys are read directly.
     */
    private FormShowParameter initParams() {
        Map initParams = new HashMap<>(); FormShowParameter showParameter = new FormShowParameter();

        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        List<Object> loanIds =entrys.stream().map(dny -> dny.getDynamicObject("intobject").getPkValue()).collect(Collectors.toList());
        showParameter.getCustomParams().put("loanIds",loanIds);
        initParams.put("settlecenter",((DynamicObject) this.getModel().getValue("settlecenter")).getPkValue());
        initParams.put("bizdate", this.getModel().getValue("bizdate"));
        // Sets remove duplicates: three rows spread over two companies give two org ids.
        Set<String> orgIds = new HashSet<>(entrys.size());
        Set<String> currenyIds = new HashSet<>(entrys.size());
        for(DynamicObject dyn : entrys)
        {
            orgIds.add(dyn.getDynamicObject("company").getPkValue().toString());
            currenyIds.add(dyn.getDynamicObject("currency").getPkValue().toString());
        }
        initParams.put("orgs",orgIds);
        initParams.put("currencys",currenyIds);

        showParameter.getCustomParams().put("initParams",initParams);

        return showParameter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

        // Only the navigator's callback with returned data is handled; closing it without data
        // leaves the grid unchanged.
        if(StringUtils.equals("CLOSE_BAKE_KEY_FILTER",evt.getActionId()) && (null != evt.getReturnData()))
        {
            // The returned map must carry the same intObjects, objecttype and calcIntResult keys
            // that genIntDetails reads.
            Map<String, Object> navparam = (Map<String, Object>) evt.getReturnData();
            List<Map<String, Object>> intDetail = this.genIntDetails(navparam);
            TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel) this.getModel(), intDetail, false);

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("submit".equals(operateKey)) {
            // After submit the whole view is refreshed so the new status shows.
            this.getView().updateView();
        } else if ("deleteentryloans".equals(operateKey)){
            // A row delete is followed by a save, so the removed rows are persisted along with the
            // bills already deleted in dealInterest.
            this.getView().invokeOperation("save");
        }

        // Runs after every operation, so the header always shows the first row again.
        this.loanIntEntry(0);
    }

    /**
     * For each selected row whose intbillid names an existing current interest bill, it runs
     * unsubmit and then delete on that bill. Unsubmit comes first so a submitted bill is brought
     * back to a state where it can be deleted. Rows without a bill id, or whose bill is already
     * gone, are skipped.
     */
    private void dealInterest() {
        //撤销并删除所选分录关联的活期利息单
        DynamicObjectCollection batchPreIntEntrys = this.getModel().getEntryEntity("entry");
        int[] indexs = ((EntryGrid) this.getControl("entry")).getSelectRows();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("WF", "TRUE");
        for (int i = 0; i < indexs.length; i++) {
            Long id = batchPreIntEntrys.get(indexs[i]).getLong("intbillid");
            if (EmptyUtil.isNoEmpty(id) && TmcDataServiceHelper.exists(id, "ifm_currentintbill")) {
                TmcOperateServiceHelper.execOperate("unsubmit", "ifm_currentintbill", new Object[]{id}, operateOption, true);
                TmcOperateServiceHelper.execOperate("delete", "ifm_currentintbill", new Object[]{id}, operateOption, true);
            }
        }
    }

    /**
     * Returns a warning when the selection covers every row, else an empty string. Example: with 3
     * rows and 3 selected the warning is returned and the delete cancelled; with 2 selected it
     * returns "".
     */
    private String checkLoansEntry() {
        //删除后至少要保留一条分录
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        int[] indexs = ((EntryGrid) this.getControl("entry")).getSelectRows();
        if (entrys.size() == indexs.length) {
            return ResManager.loadKDString("至少有一条分录", "CurrentPreIntBillBatchEdit_0", "tmc-ifm-formplugin",
                new Object[0]);
        }
        return "";
    }

    /**
     * Mirrors an edited reverseintamt into interestamt. Only the first entry of the change set is
     * read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        if ("reverseintamt".equals(property)) {
            BigDecimal preIntAmt = (BigDecimal) e.getChangeSet()[0].getNewValue();
            getModel().setValue("interestamt", preIntAmt);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
        // Only the sumpreint column opens the list of bills behind the cumulative amount.
        if (evt.getFieldName().equals("sumpreint")) {
            showSumPreInts(evt.getRowIndex());
        }
    }

    /**
     * Reads the "navparam" custom parameter and writes its interest type and operate type into the
     * header. It then builds the parameter map for genIntDetails, which reads only intObjects,
     * objecttype and calcIntResult from it.
     */
    @Override
    protected void loadIntDetail() {
        // The nav parameter must exist and carry intObjects, objecttype and calcIntResult.
        JSONObject navParam = (JSONObject) this.getView().getFormShowParameter().getCustomParams().get("navparam");
        String interestType = navParam.getString("interesttype");
        String operateType = navParam.getString("operatetype");

        getModel().setValue("interesttype", interestType);
        getModel().setValue("operatetype", operateType);

        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("startdatemap", navParam.get("startdatemap"));
        paramMap.put("interesttype", interestType);
        paramMap.put("operateType", operateType);
        paramMap.put("calcIntResult", navParam.get("calcIntResult"));
        paramMap.put("intObjects", navParam.get("intObjects"));
        paramMap.put("objecttype", navParam.get("objecttype"));
        //封装利息明细数据
        List<Map<String, Object>> intDetail = this.genIntDetails(paramMap);
        TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel) this.getModel(), intDetail);
    }

    /**
     * Loads the interest objects of type objecttype whose ids are listed in intObjects, keyed by
     * their intobject's primary key. calcIntResult is parsed into a map from bank account id to
     * IntBillInfo. Every key is then looked up in bd_accountbanks, and results whose account is
     * not found are dropped. If two interest objects point at the same intobject, Collectors.toMap
     * throws on the duplicate key.
     */
    public List<Map<String, Object>> genIntDetails(Map<String, Object> paramMap) {
        List<Object> ids = SerializationUtils.fromJsonString(paramMap.get("intObjects").toString(), List.class);
        String entityName = paramMap.get("objecttype").toString();
        DynamicObject[] intObjects = TmcDataServiceHelper.load(entityName, "biztype,intobject,org,currency,name,id", new QFilter[]{new QFilter("id", "in", ids)});
        Map<Object, DynamicObject> intObjectMap = Arrays.stream(intObjects).collect(Collectors.toMap((v) -> v.getDynamicObject("intobject").getPkValue(), (p) -> p));
        Map<Object, IntBillInfo> calcIntResult = JSON.parseObject((String) paramMap.get("calcIntResult"), new TypeReference<Map<Object, IntBillInfo>>() {
        }, new Feature[0]);
        List<Map<String, Object>> intDetails = new ArrayList<>(calcIntResult.size());
        // The result keys serve both as bank account ids for the query and as keys into
        // intObjectMap.
        Set<Object> bankAcctIds = calcIntResult.keySet();
        DynamicObject[] bankAccts = TmcDataServiceHelper.load("bd_accountbanks", "company,currency", new QFilter("id", "in", bankAcctIds).toArray());
        Map<Object, DynamicObject> bankAcctMap = Arrays.stream(bankAccts).collect(Collectors.toMap(DynamicObject::getPkValue, Function.identity()));
        calcIntResult.forEach((bankAcctId, intDetail) -> {
            DynamicObject bankAcct = bankAcctMap.get(bankAcctId);
            if (null == bankAcct) {
                return;
            }
            this.fillIntDetail(bankAcct, intDetail, intDetails, intObjectMap.get(bankAcctId));
        });

        return intDetails;
    }

    /**
     * Builds one grid row map from an account's calculated bill and appends it to dataMap. Bills
     * with no amount add nothing. The amount fills notpreint, interestamt and actualinstamt alike,
     * and the full bill is kept as JSON in intdetail_tag.
     */
    protected void fillIntDetail(DynamicObject bankAcct, IntBillInfo intBill, List<Map<String, Object>> dataMap, DynamicObject intObject) {
        if(EmptyUtil.isEmpty(intBill) || EmptyUtil.isEmpty(intBill.getAmount())) {
            return;
        }

        Map<String, Object> data = new HashMap<>(16);
        data.put("company", bankAcct.getDynamicObject("company"));
        data.put("inneracct", bankAcct);
        data.put("intobject",intObject);
        // The currency comes from the first element of the account's currency collection.
        data.put("currency", bankAcct.getDynamicObjectCollection("currency").get(0).getDynamicObject("fbasedataid"));
        data.put("inttype", "currentint");
        Date beginDate = intBill.getBeginDate();
        Date endDate = intBill.getEndDate();
        data.put("startdate", beginDate);
        data.put("enddate", endDate);
        if(beginDate != null && endDate != null) {
            // Day count is TermHelper.getDiffDays plus one, so both ends count: if it returns 9
            // for the span, intdays is 10.
            data.put("intdays", TermHelper.getDiffDays(beginDate, endDate) + 1);
        }
        List<IntBillDetailInfo> details = intBill.getDetails();
        // Principal is the sum of all detail principals; for details of 1000 and 500 it is 1500,
        // and an empty list gives zero.
        BigDecimal principle = details.stream().map(IntBillDetailInfo::getPrinciple).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        data.put("principle", principle);
        // Sorts the list returned by getDetails by end date, latest first, so the rate taken is
        // that of the latest period; at least one detail is needed for get(0).
        details.sort((arg0, arg1) -> arg1.getEndDate().compareTo(arg0.getEndDate()));
        data.put("rate", details.get(0).getRate());
        data.put("notpreint", intBill.getAmount());
        // The reverseintamt column is hidden on each call, because rows built here are accrual
        // rows, not reversals.
        this.getView().setVisible(Boolean.FALSE, new String[]{"reverseintamt"});
        data.put("interestamt", intBill.getAmount());
        //总提未结利息
        data.put("sumpreint", this.getTotalPreIntAmt(bankAcct));
        data.put("actualinstamt", intBill.getAmount());
        data.put("isreverse", Boolean.FALSE);
        data.put("isinterest", Boolean.FALSE);
        data.put("intdetail_tag", SerializationUtils.toJsonString(intBill));
        dataMap.add(data);
    }

    /**
     * Builds reversal rows from saved accrual entries. notpreint is zero, reverseintamt and
     * interestamt both take the saved interestamt, and sourceentryid links each row back to its
     * source entry.
     */
    private void fillIntDetail(List<DynamicObject> entrys, List<Map<String, Object>> dataMap) {
        for (DynamicObject entry : entrys) {
            Map<String, Object> entryMap = new HashMap<>(32);
            DynamicObject innerAcct = entry.getDynamicObject("inneracct");
            entryMap.put("inttype", entry.getString("inttype"));
            entryMap.put("startdate", entry.getDate("startdate"));
            entryMap.put("enddate", entry.getDate("enddate"));
            entryMap.put("intdays", entry.getInt("intdays"));
            entryMap.put("principle", entry.getBigDecimal("principle"));
            entryMap.put("rate", entry.getBigDecimal("rate"));
            //累计预提利息取活期关联银账总提金额
            entryMap.put("sumpreint", this.getTotalPreIntAmt(innerAcct));
            entryMap.put("notpreint", Constants.ZERO);
            entryMap.put("reverseintamt", entry.getBigDecimal("interestamt"));
            entryMap.put("interestamt", entry.getBigDecimal("interestamt"));
            entryMap.put("isreverse", Boolean.FALSE);
            entryMap.put("isinterest", Boolean.FALSE);
            entryMap.put("currency", entry.getDynamicObject("currency"));
            entryMap.put("inneracct", innerAcct);
            entryMap.put("company", entry.getDynamicObject("company"));
            entryMap.put("intdetail_tag", entry.get("intdetail_tag"));
            entryMap.put("sourceentryid", entry.getPkValue());
            dataMap.add(entryMap);
        }
    }

    /**
     * Loads audited accrual batch bills that have entries for the given accounts, excluding
     * reversed or settled entries in the query. For each account it keeps only the entry with the
     * latest end date.
     */
    protected List<DynamicObject> loadLastPreIntData(Object[] bankAccts) {
        List<Object> bankAcctIds = Arrays.stream(bankAccts).map(bankAcct -> ((DynamicObject)bankAcct).getPkValue()).collect(Collectors.toList());
        QFilter filter = new QFilter("operatetype", "=", PreIntOperateTypeEnum.PREINT.getValue());
        filter.and(new QFilter("entry.isreverse", "!=", true));
        filter.and(new QFilter("entry.isinterest", "!=", true));
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        filter = filter.and(new QFilter("entry.inneracct.id", "in", bankAcctIds));
        DynamicObject[] preIntBills = TmcDataServiceHelper.load("ifm_intbill_batch_pre",
                "id,inttype,startdate,enddate,intdays,principle,rate,currency,interestamt,sumpreint,notpreint,reverseintamt,inneracct,company,intdetail_tag,sourceentryid",
                filter.toArray());
        List<DynamicObject> preIntBillEntrys = new ArrayList<>();
        if (EmptyUtil.isNoEmpty(preIntBills)) {
            //每个账户只保留结束日期最晚的一条预提记录
            DynamicObjectCollection entrys = new DynamicObjectCollection();
            for (DynamicObject preIntBill : preIntBills) {
                DynamicObjectCollection colls = preIntBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : colls) {
                    // A matched bill brings all of its entries, so entries of accounts outside the
                    // request are dropped here.
                    if (bankAcctIds.contains(entry.getDynamicObject("inneracct").getPkValue())) {
                        entrys.add(entry);
                    }
                }
            }
            // Entries are grouped by their inner account object; each group then holds that
            // account's candidates.
            Map<Object, List<DynamicObject>> groupByAcct = entrys.stream().collect(Collectors.groupingBy(v -> v.getDynamicObject("inneracct")));
            groupByAcct.forEach((bankAcct, preIntBillLEntrys)-> {
                preIntBillLEntrys.sort(new Comparator<DynamicObject>() {

                    @Override
                    public int compare(DynamicObject arg0, DynamicObject arg1) {
                        // Sorts by end date, latest first; get(0) below then takes the entry with
                        // the later end date.
                        return arg1.getDate("enddate").compareTo(arg0.getDate("enddate"));
                    }
                });
                preIntBillEntrys.add(preIntBillLEntrys.get(0));
            });
        }
        return preIntBillEntrys;
    }

    /**
     * 累计预提利息总额
     */
    private BigDecimal getTotalPreIntAmt(DynamicObject innerAcct) {
        DynamicObject[] preIntBills = this.getSumPreIntBills(innerAcct);
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject preIntBill : preIntBills) {
            if (CurrentBizTypeEnum.PREINT.getValue().equals(preIntBill.getString("biztype"))) {
                amount = amount.add(preIntBill.getBigDecimal("amount"));
            } else {
                amount = amount.subtract(preIntBill.getBigDecimal("amount"));
            }
        }
        return amount;
    }

    /**
     * Opens, in a new tab, a list of exactly the bills that getTotalPreIntAmt summed for this
     * row's account, so the link and the figure agree.
     */
    private void showSumPreInts(int rowIndex) {
        DynamicObject entry = this.getModel().getEntryRowEntity("entry", rowIndex);
        DynamicObject innerAcct = entry.getDynamicObject("inneracct");
        List<Object> preIntBillIds = Arrays.stream(this.getSumPreIntBills(innerAcct)).map(DynamicObject::getPkValue).collect(Collectors.toList());
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("ifm_currentintbill_p");
        show.getListFilterParameter().setFilter(new QFilter("id", "in", preIntBillIds));
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(show);
    }

    /**
     * Works in two steps. It first finds current-interest batch bills that have an entry for this
     * account with no settlement id (zero or null) and collects their bill numbers. It then
     * returns this account's accrual and reversal current interest bills whose batch number is
     * among them, with only biztype and amount loaded.
     */
    private DynamicObject[] getSumPreIntBills(DynamicObject bankAcct) {
        //先查询尚未结息的活期批量预提单
        QFilter filter = new QFilter("entry.inneracct.id", "=", bankAcct.getPkValue());
        filter = filter.and(new QFilter("interesttype", "=", "currentint"));
        filter = filter.and(new QFilter("entry.intsettleid", "=", 0).or(QFilter.isNull("entry.intsettleid")));
        DynamicObject[] batchIntBills = TmcDataServiceHelper.load("ifm_intbill_batch_pre", "id,billno", filter.toArray());
        Set<String> billNoSet = Arrays.stream(batchIntBills).map(v -> v.getString("billno")).collect(Collectors.toSet());

        filter = new QFilter("inneracct.id", "=", bankAcct.getPkValue());
        filter = filter.and(new QFilter("batchno", "in", billNoSet.toArray()));
        filter = filter.and(new QFilter("biztype", "in", new String[]{"preint", "reversepreint"}));
        return TmcDataServiceHelper.load("ifm_currentintbill", "biztype,amount", filter.toArray());
    }

    @Override
    protected String getEntityName() {
        // This entity name is also sent to the navigator as both "entity" and "formid".
        return "ifm_intbill_batch_pre";
    }


}
