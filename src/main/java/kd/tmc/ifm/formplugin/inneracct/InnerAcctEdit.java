/*
 * Form plugin for editing an inner account record. It narrows F7 pickers, keeps the currency,
 * default currency, strategy, name and organisation fields in step, lists related bank-account
 * open and close bills, and runs the follow-ups after save, update and close. Attachments are
 * tracked in the page cache under two keys: upload and remove maintain a list of attachment maps,
 * mark maintains a uid-to-description map, and beforeItemClick on save moves temporary files to
 * the file service. After a successful save, reLoadBill reopens the record and binds the cached
 * attachments and descriptions to it. When interest is set, that reload runs from a confirm
 * dialog's callback. Imports are cancelled when a related bank account is already used by another
 * inner account of the same finance organisation.
 */
package kd.tmc.ifm.formplugin.inneracct;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOpLogShowHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.IfmSettleCenterHelper;

/**
 * Serves as the F7 listener for currency and finorg and as the upload and mark listener of the
 * attachment panel. The page-cache keys below are shared between those callbacks and the save
 * flow.
 */
public class InnerAcctEdit extends AbstractBasePlugIn implements BeforeF7SelectListener, UploadListener, AttachmentMarkListener {

    private static final Log LOGGER = LogFactory.getLog(InnerAcctEdit.class);
    /**
     * Key of the base-data reference inside each row of a multi-select base data collection such
     * as currency and relationacc.
     */
    private static final String F_BASE_DATA_ID = "fbasedataid";
    /**
     * Value passed as the operate custom parameter when the saved record is reopened;
     * afterBindData compares against it to decide whether to show the save notice.
     */
    private static final String AFTER_SAVE = "aftersave";
    private static final String OPERATE = "operate";
    /**
     * Page-cache key for the JSON list of attachment maps gathered since the page opened; each map
     * is read below for its uid, url and name.
     */
    private static final String ATTACHMENT_LIST = "attachmentList";
    /**
     * Page-cache key for the JSON map from attachment uid to the description entered for it.
     */
    private static final String MARK_MAP = "markMap";
    private static final String UID = "uid";
    private static final String SEPARATOR = "/";
    /**
     * Incremented on each call to fillOneCurrency for this plugin instance; only the call that
     * finds it at zero rewrites the currency value.
     */
    private int count = 0;

    /**
     * Besides the listeners added here, the helper methods attach lambda F7 listeners, so finorg
     * ends up with two listeners that each shape its picker: one sets the list filter and the
     * other adds custom QFilters.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        setRelationship();
        setFinOrgF7Filter();
        setRelationAccF7Filter();
        setStrategyF7Filter();
        BasedataEdit currencyDataEdit = this.getView().getControl("currency");
        currencyDataEdit.addBeforeF7SelectListener(this);
        BasedataEdit finOrgDataEdit = this.getView().getControl("finorg");
        finOrgDataEdit.addBeforeF7SelectListener(this);
        // 附件面板注册监听器
        AttachmentPanel panel = this.getView().getControl("attachmentpanelap");
        panel.addUploadListener(this);
        panel.addMarkListener(this);
    }

    /**
     * Appends to the cached list instead of replacing it, so several uploads before one save
     * accumulate; two uploads of one file each leave a two-element list.
     */
    @Override
    public void upload(UploadEvent evt) {
        String cache = this.getPageCache().get(ATTACHMENT_LIST);
        List<Object> attachments;
        if (StringUtils.isEmpty(cache)) {
            //页面缓存中不存在 则需要新建
            attachments = Arrays.stream(evt.getUrls()).collect(Collectors.toList());
        } else {
            //先前已经存在缓存，不用新建 现将缓存取出
            attachments = SerializationUtils.fromJsonString(cache, List.class);
            //缓存中追加现有的数据
            attachments.addAll(Arrays.stream(evt.getUrls()).collect(Collectors.toList()));
        }
        this.getPageCache().put(ATTACHMENT_LIST, SerializationUtils.toJsonString(attachments));
    }

    /**
     * The map is keyed by uid, so a later mark for the same attachment overwrites the earlier
     * description.
     */
    @Override
    public void mark(AttachmentMarkEvent evt) {
        String cache = this.getPageCache().get(MARK_MAP);
        Map<String, String> markMap;
        if (StringUtils.isEmpty(cache)) {
            markMap = new HashMap<>();
        } else {
            markMap = SerializationUtils.fromJsonString(cache, Map.class);
        }
        markMap.put(evt.getUid(), evt.getDescription());
        this.getPageCache().put(MARK_MAP, SerializationUtils.toJsonString(markMap));
    }

    /**
     * Only the first entry in the event is used. Its uid is removed from both the attachment list
     * and the mark map, so a cached attachment and its description leave together.
     */
    @Override
    public void remove(UploadEvent evt) {
        List<Map<String, Object>> removeAttachment = new ArrayList<>((List) Arrays.stream(evt.getUrls()).collect(Collectors.toList()));
        String attachmentsCache = this.getPageCache().get(ATTACHMENT_LIST);
        if (!StringUtils.isEmpty(attachmentsCache)) {
            List<Map<String, Object>> cacheAttachments = SerializationUtils.fromJsonString(attachmentsCache, List.class);
            cacheAttachments.removeIf(atta -> Objects.equals(removeAttachment.get(0).get(UID), atta.get(UID)));
            this.getPageCache().put(ATTACHMENT_LIST, SerializationUtils.toJsonString(cacheAttachments));
        }

        String marksCache = this.getPageCache().get(MARK_MAP);
        if (!StringUtils.isEmpty(marksCache)) {
            Map<String, String> cacheMarkMap = SerializationUtils.fromJsonString(marksCache, Map.class);
            cacheMarkMap.entrySet().removeIf(next -> Objects.equals(next.getKey(), removeAttachment.get(0).get(UID)));
            this.getPageCache().put(MARK_MAP, SerializationUtils.toJsonString(cacheMarkMap));
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Runs before the save operation so the cached urls already point at the file service when
        // dosave finishes and updateAttachments binds them to the record.
        if (Objects.equals(evt.getItemKey(), "bar_save")) {
            String attachmentCache = this.getPageCache().get(ATTACHMENT_LIST);
            if (StringUtils.isEmpty(attachmentCache)) {
                return;
            }
            List<Map<String, Object>> attachments = SerializationUtils.fromJsonString(attachmentCache, List.class);
            if (CollectionUtils.isEmpty(attachments)) {
                return;
            }
            // Each cached url is first looked up as a temporary file, and its stream becomes the
            // upload content.
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            for (Map<String, Object> attachment : attachments) {
                InputStream ins = tempFileCache.getInputStream((String) attachment.get("url"));
                // An attachment stored by an earlier save attempt already holds its stored path.
                if (ins == null) {
                    continue;
                }
                // The path has the form
                // date(yyyyMMdd)/appId/entityName/newId/attachments/fileName. The id comes from
                // genNewId, which draws a new sequence value on every call rather than using the
                // record's key.
                String path = DateUtils.formatString(new Date(), "yyyyMMdd") + SEPARATOR + this.getView().getFormShowParameter().getAppId()
                        + SEPARATOR + this.getModel().getDataEntityType().getName() + SEPARATOR + this.genNewId()
                        + SEPARATOR + "attachments" + SEPARATOR + attachment.get("name");
                FileItem fi = new FileItem((String) attachment.get("name"), path, ins);
                FileService fs = FileServiceFactory.getAttachmentFileService();
                // The temporary url is replaced by the location the file service returns, so the
                // cache written below holds stored locations for the later bind.
                attachment.put("url", fs.upload(fi));
            }
            // Written back so that a second save click finds no temporary stream for these entries
            // and skips them.
            this.getPageCache().put(ATTACHMENT_LIST, SerializationUtils.toJsonString(attachments));
        }
    }

    /**
     * Draws a fresh long id from the ifm_inneracct id sequence; here it serves only as a path
     * segment.
     */
    private long genNewId() {
        return DB.genLongId("ifm_inneracct");
    }

    /**
     * Runs before controls are bound, so toolbar visibility is settled before the form is shown.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //编辑状态时，根据是否来自变更控制按钮可见性
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        OperationStatus status = showParameter.getStatus();
        // In edit status, a fromchange custom parameter selects the change variant. With it,
        // bar_change and close are hidden and bar_update stays. Without it, only bar_update is
        // hidden.
        if (OperationStatus.EDIT == status) {
            Map<String, Object> paraMap = showParameter.getCustomParams();
            if (!paraMap.containsKey("fromchange")) {
                this.getView().setVisible(Boolean.FALSE, "bar_update");
            } else {
                this.getView().setVisible(Boolean.FALSE, "bar_change", "close");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // showCloneEditPage passes operate=aftersave when reopening a saved record, so this notice
        // appears only on that reopened page.
        if (Objects.equals(AFTER_SAVE,
            this.getView().getFormShowParameter().getCustomParam("operate"))) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "InnerAcctEdit_4", "tmc-ifm-formplugin", new Object[0]));
        }
        DateEdit openDate = this.getControl("open_date");
        // The open date cannot be picked later than the moment the form binds.
        openDate.setMaxDate(new Date());
        handleStatus();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW == status) {
            // 新增时刷新账户名称、隐藏关闭日期、隐藏右侧面板
            this.getView().setVisible(false, new String[]{"closedate", "close"});
            // 刷新账户名称
            refreshAcctName();
            SplitContainer control = this.getControl("splitcontainerap");
            control.hidePanel(SplitDirection.right, true);
        } else {
            // The related bank account is the am_accountbank row whose bankaccountnumber equals
            // this inner account's number. With no match, the relation entry is left unfilled.
            DynamicObject bankAccount = BusinessDataServiceHelper.loadSingle("am_accountbank",
                String.join(",", "id", "bankaccountnumber"),
                new QFilter("bankaccountnumber", "=", this.getModel().getValue("number"))
                    .toArray());
            if (bankAccount != null) {
                getRelations(bankAccount);
            }
            // 初始化后不可编辑开户日期
            enableOpenDate();
        }
        // Runs last, after handleStatus and either status branch, so number ends enabled in every
        // status.
        this.getView().setEnable(true, new String[] { "number" });
    }

    /**
     * With no initialization record for this inner account, or with isinit false, open_date keeps
     * its current enabled state.
     */
    private void enableOpenDate() {
        DynamicObject innerAccountInit =
            BusinessDataServiceHelper.loadSingle("ifm_inneraccountinit", "isinit",
                new QFilter("inneraccount", "=", getModel().getValue("id")).toArray());
        if (innerAccountInit != null) {
            boolean init = innerAccountInit.getBoolean("isinit");
            if (init) {
                // 初始化后不可编辑开户日期
                this.getView().setEnable(false, "open_date");
            }
        }
    }

    /**
     * 获取对应关联账户的单据列表
     *
     * @param bankAcct 银行账号
     */
    private void getRelations(DynamicObject bankAcct) {
        // The dirty flag is read before filling and restored after, so filling the display-only
        // relation entry does not leave the model marked as changed.
        boolean dataChanged = this.getModel().getDataChanged();
        // 将对应的单据放入页面
        List<Map<String, Object>> bills = getInfoObject(bankAcct);
        TmcViewInputHelper.batchFillEntity("relationentry", (AbstractFormDataModel) this.getModel(), bills);
        this.getModel().setDataChanged(dataChanged);
    }

    /**
     * 获取单据信息 单据名称、 单据类型、 单据创建时间
     *
     * @param bankAcct 银行账号
     * @return 单据信息列表
     */
    private List<Map<String, Object>> getInfoObject(DynamicObject bankAcct) {
        String bankNum = bankAcct.getString("bankaccountnumber");
        // With no account number neither query can match, so an empty list is returned without
        // querying.
        if (EmptyUtil.isEmpty(bankNum)) {
            return new ArrayList<>();
        }
        Object bankAcctId = bankAcct.getPkValue();

        // Open bills are matched by bankaccountnumber, while close bills are matched by the
        // accountbank reference id.
        QFilter numFilter = new QFilter("bankaccountnumber", "in", bankNum);
        DynamicObjectCollection openBills = QueryServiceHelper.query("am_accopenbill", "id,createtime,applier,applier.name", new QFilter[] { numFilter });
        QFilter bankFilter = new QFilter("accountbank", "in", bankAcctId);
        DynamicObjectCollection closeBills = QueryServiceHelper.query("am_acctclosebill", "id,createtime,applier,applier.name", new QFilter[] { bankFilter });

        // Open bills are listed before close bills. Each map's keys are relationentry field names
        // for batchFillEntity; billtype and relationbillid are later read by the hyperlink handler
        // in setRelationship to open the bill.
        List<Map<String, Object>> billList = new ArrayList<>(openBills.size() + closeBills.size());
        for (DynamicObject openBill : openBills) {
            Map<String, Object> bill = new HashMap<>();
            // The applier's name fills the %s placeholder of the localized title.
            bill.put("billname", ResManager.loadKDString("%s提交银行账户开户申请单", "InnerAcctEdit_1", "tmc-ifm-formplugin", new Object[] { openBill.get("applier.name") }));
            bill.put("billtype", "am_accopenbill");
            bill.put("createdate", DateUtils.formatString(openBill.getDate("createtime"), "yyyy-MM-dd HH:mm:ss"));
            bill.put("relationbillid", openBill.get("id"));
            billList.add(bill);
        }
        for (DynamicObject closeBill : closeBills) {
            Map<String, Object> bill = new HashMap<>();
            bill.put("billname", ResManager.loadKDString("%s提交银行账户销户申请单", "InnerAcctEdit_6", "tmc-ifm-formplugin", new Object[] { closeBill.get("applier.name") }));
            bill.put("billtype", "am_acctclosebill");
            bill.put("createdate", DateUtils.formatString(closeBill.getDate("createtime"), "yyyy-MM-dd HH:mm:ss"));
            bill.put("relationbillid", closeBill.get("id"));
            billList.add(bill);
        }

        return billList;
    }


    /**
     * The account name defaults to the company's name; with no company, the name is left as it is.
     */
    private void refreshAcctName() {
        DynamicObject company = (DynamicObject) getModel().getValue("company");
        if (company != null) {
            getModel().setValue("name", company.getString("name"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // After any operation on a new record, the close button that afterBindData hid becomes
        // visible again.
        if (OperationStatus.ADDNEW == status) {
            this.getView().setVisible(true, "close");
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // preclose only collects the close details. The closeacc operation itself runs from
        // closedCallBack once the modal returns data.
        if (Objects.equals(operateKey, "preclose")) {
            showInnerAccountCloseDetail();
        } else if (Objects.equals(operateKey, "dosave")) {
            doIfSuccess(afterDoOperationEventArgs);

        } else if (Objects.equals(operateKey, "update")) {
            // For update, the prompt appears only when interest is set on the form and the stored
            // record has isdrawobject false. If the stored record is not found, no prompt appears.
            boolean isInterest = (boolean) this.getModel().getValue("interest");
            DynamicObject innerAcct = TmcDataServiceHelper.loadSingle(this.getModel().getValue("id"),
                this.getView().getFormShowParameter().getFormId(),
                "isdrawobject");
            if (isInterest
                && EmptyUtil.isNoEmpty(innerAcct)
                && !innerAcct.getBoolean("isdrawobject")) {
                ConfirmCallBackListener confirmCallBacks =
                    new ConfirmCallBackListener("confirm_bindintobject_update", this);
                this.getView()
                    .showConfirm(
                        ResManager.loadKDString("当前内部账户需要计息，是否新增计息对象?", "InnerAcctEdit_5",
                            "tmc-ifm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        confirmCallBacks);
            }
        }
    }

    /**
     * Only the first success primary key is used. With interest, the id is parked in the page
     * cache because confirmCallBack reads it back as a separate event, and the reload then runs
     * there whichever button is pressed. Without interest, the reload runs at once.
     */
    private void doIfSuccess(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult.isSuccess()) {
            Long successPkId = (Long) operationResult.getSuccessPkIds().get(0);
            if ((Boolean) this.getModel().getValue("interest")) {
                this.getPageCache().put("successPkId", String.valueOf(successPkId));
                ConfirmCallBackListener confirmCallBacks =
                    new ConfirmCallBackListener("confirm_bindintobject_add", this);
                this.getView()
                    .showConfirm(
                        ResManager.loadKDString("当前内部账户需要计息，是否新增计息对象?", "InnerAcctEdit_5",
                            "tmc-ifm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        confirmCallBacks);
            } else {
                reLoadBill(successPkId);
            }
        }
    }

    /**
     * Binds the cached attachments to the saved record's attachmentpanelap panel, then writes
     * cached descriptions onto them. Descriptions are saved only when the attachment list yielded
     * at least one uid, so a mark map with no cached attachment list is ignored.
     */
    private void updateAttachments(Long successPkId) {
        String attachmentCache = this.getPageCache().get(ATTACHMENT_LIST);
        List<Object> uids = null;
        if (!StringUtils.isEmpty(attachmentCache)) {
            List<Map<String, Object>> attachments = SerializationUtils.fromJsonString(attachmentCache, List.class);
            if (!CollectionUtils.isEmpty(attachments)) {
                AttachmentServiceHelper.upload("ifm_inneracct", successPkId, "attachmentpanelap", attachments);
                uids = attachments.stream().map(m -> m.get(UID)).collect(Collectors.toList());
            }
        }
        String markMapCache = this.getPageCache().get(MARK_MAP);
        if (!StringUtils.isEmpty(markMapCache)) {
            Map<String, String> markMap = SerializationUtils.fromJsonString(markMapCache, Map.class);
            if (uids != null && !uids.isEmpty()) {
                marks(uids, markMap);
            }
        }
    }

    /**
     * Public and static, so it depends only on its arguments. Example: uids [a, b] with markMap
     * {a: x} loads both attachment rows, sets fdescription of a to x, and saves both rows, leaving
     * b's description unchanged.
     */
    public static void marks(List<Object> uids, Map<String, String> markMap) {
        // 根据附件的uid查询出附件数据
        QFilter[] filters = {new QFilter("fnumber", "in", uids)};
        Map<Object, DynamicObject> attachmentMap = BusinessDataServiceHelper.loadFromCache("bos_attachment", filters);
        Collection<DynamicObject> attachmentCollection = attachmentMap.values();

        // 循环遍历attachmentCollection，根据fnumber与markmap中的key匹配，使用fnumber的值取出markMap中value赋予attachmentCollection的fdescription属性
        for (DynamicObject attachment : attachmentCollection) {
            for (Map.Entry<String, String> markEntry : markMap.entrySet()) {
                if (Objects.equals(attachment.get("fnumber"), markEntry.getKey())) {
                    attachment.set("fdescription", markEntry.getValue());
                }
            }
        }
        // 保存更新后的数据 由于attachmentCollection是一个集合，而save方法接收的是DynamicObject数组
        SaveServiceHelper.save(attachmentCollection.toArray(new DynamicObject[0]));
    }

    /**
     * Replaces the current form with the saved record opened in edit status. The aftersave marker
     * makes afterBindData show the save notice on the reopened page.
     */
    private void showCloneEditPage(Long successPkId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        parameter.setAppId("ifm");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setFormId("ifm_inneracct");
        parameter.setPkId(successPkId);
        parameter.setCustomParam(OPERATE, AFTER_SAVE);
        this.getView().showForm(parameter);
    }

    /**
     * Nothing happens when the close-detail modal returns no data. Otherwise closereason and
     * closedate, the latter formatted as yyyy-MM-dd HH:mm:ss, are passed to the closeacc operation
     * as option variables.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (Objects.equals(actionId, "close_inner_account")) {
            Map<String, Object> data = (Map) closedCallBackEvent.getReturnData();
            if (data != null) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("closereason", (String) data.get("closereason"));
                option.setVariableValue("closedate", DateUtils.formatString((Date) data.get("closedate"), "yyyy-MM-dd HH:mm:ss"));
                this.getView().invokeOperation("closeacc", option);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The add prompt reloads the saved record whether the answer is yes or no; yes also opens
        // a new interest object form. If no id was cached, there is nothing to reload and the
        // method returns.
        if (Objects.equals(callBackId, "confirm_bindintobject_add")) {
            String sucPkId = getPageCache().get("successPkId");
            if (EmptyUtil.isEmpty(sucPkId)) {
                return;
            }
            Long successPkId = Long.valueOf(sucPkId);
            reLoadBill(successPkId);
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                showIntObjectBill(successPkId);
            }
        } else if (Objects.equals(callBackId, "confirm_bindintobject_update")
                   && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            showIntObjectBill((Long) this.getModel().getValue("id"));
        }
    }

    /**
     * The edit page is shown first, then attachments are bound inside a new transaction. A failure
     * is logged and rolls back only that transaction, so the reopened page still appears and the
     * exception does not propagate.
     */
    private void reLoadBill(Long successPkId) {
        showCloneEditPage(successPkId);
        try (TXHandle tx = TX.requiresNew()) {
            try {
                updateAttachments(successPkId);
            } catch (Exception e) {
                LOGGER.error(e);
                tx.markRollback();
            }
        }
    }

    /**
     * Opens a new interest object in a new main tab and passes the inner account id as the
     * innerAccountId custom parameter.
     */
    private void showIntObjectBill(Long innerAcctId) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("ifm_intobject");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("innerAccountId", innerAcctId);
        this.getView().showForm(showParameter);
    }

    /**
     * The modal's returned data arrives in closedCallBack under the action id close_inner_account.
     */
    private void showInnerAccountCloseDetail() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setAppId("ifm");
        parameter.setFormId("ifm_inneracctclosedetail");
        parameter.setCloseCallBack(new CloseCallBack(this, "close_inner_account"));
        this.getView().showForm(parameter);
    }

    /**
     * barshowlog opens the ifm_inneracct operation log for this record's number.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (StringUtils.equals(key, "barshowlog")) {
            Object number = this.getModel().getValue("number");
            FormShowParameter sp = TmcOpLogShowHelper.create(TmcAppEnum.IFM.getValue(), "ifm_inneracct", number);
            this.getView().showForm(sp);
        }
    }

    /**
     * Limits the finorg picker to clearing-house finance organisations whose org is among the bank
     * organisations the current user is authorized for in this app and entity.
     */
    private void setFinOrgF7Filter() {
        BasedataEdit finOrg = this.getControl("finorg");
        finOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter typeFilter = new QFilter("finorgtype.type", "in", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
            String appId = this.getView().getFormShowParameter().getAppId();
            List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()),
                appId, getModel().getDataEntityType().getName(), "47150e89000000ac");
            QFilter orgIdFilter = new QFilter("org", "in", orgIdList);
            showPara.getListFilterParameter().setFilter(typeFilter.and(orgIdFilter));
        });
    }

    /**
     * When a default currency is set, only strategies in that currency are offered; with none, no
     * currency filter is added. The filter is appended to the list's QFilters, so it stacks with
     * filters already present.
     */
    private void setStrategyF7Filter() {
        BasedataEdit strategyF7 = this.getControl("mgrstratg");
        strategyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            Object defCurrency = this.getModel().getValue("currency_dflt");
            if (defCurrency != null) {
                QFilter qFilter = new QFilter("currency.id", "=", ((DynamicObject) defCurrency).getPkValue());
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        });
    }

    private void setRelationAccF7Filter() {
        BasedataEdit relationAcc = this.getControl("relationacc");
        relationAcc.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject innerAccount = getModel().getDataEntity();
            // Existing filters are cleared first, so a filter from an earlier opening of the
            // picker does not stack with the one set below.
            showPara.getListFilterParameter().getQFilters().clear();
            //开户行为空则提示：请先选择开户行。
            if (EmptyUtil.isEmpty(innerAccount.getDynamicObject("org"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择开户行。", "InnerAcctEdit_7", "tmc-ifm-formplugin", new Object[0]));
                //设置不显示框体
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // The bank account filter is built from the inner account and the ids already related
            // to it, falling back to stored ones when the form holds none.
            showPara.getListFilterParameter().setFilter(FilterBankAccountsUtil.getBankAccountsFilter(innerAccount, getCurrRelBankAccounts()));
            showPara.setUseOrgId(0L);
        });
    }

    /**
     * Reads relationacc ids from the form. If the form holds none, it falls back to the stored
     * record with the same primary key, so an unsaved record with nothing selected yields an empty
     * list.
     */
    private List<Long> getCurrRelBankAccounts() {
        List<Long> currentRelationBankAccounts = getModel().getDataEntity().getDynamicObjectCollection("relationacc").stream()
                .map(d -> (Long) d.getDynamicObject(F_BASE_DATA_ID).getPkValue()).collect(Collectors.toList());
        if (currentRelationBankAccounts.isEmpty()) {
            DynamicObject[] storedAccts = BusinessDataServiceHelper.load("ifm_inneracct", String.join(",", "id", "relationacc"), new QFilter("id", "=", getModel().getDataEntity().getPkValue()).toArray());
            if (storedAccts.length > 0) {
                currentRelationBankAccounts = storedAccts[0].getDynamicObjectCollection("relationacc").stream()
                    .map(d -> (Long) d.getDynamicObject(F_BASE_DATA_ID).getPkValue()).collect(Collectors.toList());
            }
        }
        return currentRelationBankAccounts;
    }

    /**
     * The right split panel stays visible only for an audited record; any other status value,
     * including null, hides it.
     */
    private void handleStatus() {
        //控制必输字段
        TmcViewInputHelper.registerMustInput(this.getView(), new String[] { "number", "name", "company", "openorg", "finorg", "currency", "currency_dflt", "accttype",
                "acctprop", "acctuseage", "open_date", "acctstatus", "beiinterf", "onlinebank" });

        Object currStat = this.getModel().getValue("status");
        if (!BillStatusEnum.AUDIT.getValue().equals(currStat)) {
            SplitContainer control = this.getControl("splitcontainerap");
            control.hidePanel(SplitDirection.right, true);
        }
    }

    /**
     * Clicking billname in a relation row opens that bill modally. The row's billtype serves as
     * both form id and bill type id, and relationbillid as the primary key. A negative row index
     * is ignored.
     */
    private void setRelationship() {
        CardEntry cardEntry = this.getView().getControl("relationentry");
        cardEntry.addHyperClickListener(evt -> {
            String key = evt.getFieldName();
            if ("billname".equals(key)) {
                int rowIndex = evt.getRowIndex();
                if (rowIndex > -1) {
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("relationentry", rowIndex);
                    Object billId = entryRowEntity.get("relationbillid");
                    String entityName = (String) entryRowEntity.get("billtype");
                    BillShowParameter showPara = new BillShowParameter();
                    showPara.setBillTypeId(entityName);
                    showPara.setFormId(entityName);
                    showPara.setPkId(billId);
                    showPara.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(showPara);
                }

            }
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (StringUtils.equals("currency", name)) {
            // The selection is reduced to one row and the default currency is cleared, then set
            // again from the remaining row. Each setValue fires propertyChanged for currency_dflt
            // in turn.
            fillOneCurrency(e);
            getModel().setValue("currency_dflt", null);
            refreshDefaultCurrency();
        } else if (StringUtils.equals("currency_dflt", name)) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // The management fee currency follows the default currency only on a new record.
            if (OperationStatus.ADDNEW == status) {
                refreshMgrFeeCurrency();
            }
        } else if (StringUtils.equals("company", name)) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (OperationStatus.ADDNEW == status) {
                refreshAcctName();
            }
            // openorg becomes the accounting organisation of the chosen funds organisation, or is
            // cleared when there is none. A cleared company leaves openorg untouched.
            DynamicObject currentOrg = (DynamicObject) getModel().getValue("company");
            if (EmptyUtil.isNoEmpty(currentOrg)) {
                DynamicObject accountOrg = TmcOrgDataHelper.getAccountOrgByFundsOrg(currentOrg);
                if (!EmptyUtil.isEmpty(accountOrg)) {
                    getModel().setValue("openorg", accountOrg.getPkValue());
                } else {
                    getModel().setValue("openorg", null);
                }
            }
        } else if (StringUtils.equals("finorg", name)) {
            // Only a non-null finorg updates org, to the settle-center organisation of that
            // finance organisation; clearing finorg leaves org unchanged.
            if (e.getChangeSet()[0].getNewValue() != null) {
                ChangeData changeData = e.getChangeSet()[0];
                Long org = IfmSettleCenterHelper
                    .getSettleCenterOrgIdByFinOrg((Long) ((DynamicObject)changeData.getNewValue()).getPkValue());
                getModel().setValue("org", org);
            }
        }
    }

    /**
     * 当前币别只能选择其中一行
     */
    private void fillOneCurrency(PropertyChangedArgs e) {
        // The setValue below fires propertyChanged again; count is then above zero, so that nested
        // call skips this body. Because count is never reset, the rewrite happens only on the
        // first currency change handled by this plugin instance.
        if (count++ == 0) {
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObjectCollection newValue = (DynamicObjectCollection) changeData.getNewValue();
            DynamicObjectCollection oldValue = (DynamicObjectCollection) changeData.getOldValue();
            getModel().setValue("currency", getCurrency(newValue, oldValue));
        }
    }

    /**
     * An empty new value returns null, which clears the field. When the first rows of the old and
     * new values differ, rows equal to the old currency are dropped, and the last remaining row is
     * kept. Example: old [USD], new [EUR, USD] drops USD and keeps EUR. Old [USD], new [USD, EUR]
     * drops nothing and keeps EUR as the last row.
     */
    private DynamicObjectCollection getCurrency(DynamicObjectCollection newValue,
        DynamicObjectCollection oldValue) {
        if (newValue.isEmpty()) {
            return null;
        }
        if (!oldValue.isEmpty()) {
            Object oldPk = oldValue.get(0).getDynamicObject(F_BASE_DATA_ID).getPkValue();
            Object newPk = newValue.get(0).getDynamicObject(F_BASE_DATA_ID).getPkValue();
            if (!Objects.equals(oldPk, newPk)) {
                newValue.removeIf(n -> Objects.equals(oldPk, n.getDynamicObject(F_BASE_DATA_ID).getPkValue()));
            }
        }
        DynamicObject[] dynamicObjects = {newValue.get(newValue.size() - 1).getDynamicObject(F_BASE_DATA_ID)};
        return TmcDataServiceHelper.generateMultiPropValue(this.getModel().getDataEntity(), "currency", dynamicObjects);
    }

    /**
     * 当选择币别时刷新默认币别
     */
    private void refreshDefaultCurrency() {
        // The first currency row becomes the default currency, and a strategy whose currency
        // differs from it is cleared, matching the filter in setStrategyF7Filter. With no
        // currency, the strategy is cleared and the default stays null, as propertyChanged left
        // it.
        DynamicObjectCollection currency = (DynamicObjectCollection) this.getModel().getValue("currency");
        if (currency.size() > 0) {
            Object firstCurrencyId = currency.get(0).getDynamicObject(F_BASE_DATA_ID).getPkValue();
            this.getModel().setValue("currency_dflt", firstCurrencyId);
            // 存储币别与期限策略币别不一致时清空
            DynamicObject stratg = (DynamicObject) this.getModel().getValue("mgrstratg");
            if (stratg != null) {
                Object staCurrId = stratg.getDynamicObject("currency").getPkValue();
                if (!Objects.equals(staCurrId, firstCurrencyId)) {
                    this.getModel().setValue("mgrstratg", null);
                }
            }
        } else {
            this.getModel().setValue("mgrstratg", null);
        }
    }

    /**
     * 当选择默认币别时刷新管理费币别
     */
    private void refreshMgrFeeCurrency() {
        Object defaultCurrency = this.getModel().getValue("currency_dflt");
        // Copies the default currency as it is, so a null default also clears the management fee
        // currency.
        this.getModel().setValue("currency_mgrfee", defaultCurrency);
    }

    /**
     * The currency picker is single-select, in line with fillOneCurrency keeping one row. The
     * finorg picker is restricted to registered settle centers the user is authorized for.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control)evt.getSource()).getKey();
        if (Objects.equals(key, "currency")) {
            ListShowParameter sp = (ListShowParameter)evt.getFormShowParameter();
            sp.setMultiSelect(false);
        } else if (Objects.equals(key, "finorg")) {
            List<Long> settleCenterIds = IfmSettleCenterHelper
                .getAuthorizedRegisteredSettleCenterIds(
                    Long.valueOf(RequestContext.get().getUserId()),
                    "ifm", "ifm_inneracct", "47156aff000000ac");
            QFilter qFilter = new QFilter("id", "in", settleCenterIds);
            evt.setCustomQFilters(Collections.singletonList(qFilter));
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // 导入数据
        Map<String, Object> sourceData = e.getSourceData();
        // 根据sourceData中的relationacc取出银行账号
        Optional<String> acctNumsOp = Optional.ofNullable(((JSONObject)sourceData.get("relationacc")))
            .map(r -> r.getString("bankaccountnumber"));
        // A source row without relationacc or without bankaccountnumber passes through unchecked.
        if (!acctNumsOp.isPresent()) {
            return;
        }
        // The numbers are comma-separated; blanks are dropped and duplicates merged, so "A,,B,A"
        // gives {A, B}.
        Set<String> acctNumSet = Arrays.stream(acctNumsOp.get().split(","))
            .filter(EmptyUtil::isNoEmpty)
            .collect(Collectors.toSet());
        // 获取finorg的number用于查询
        JSONObject finorg = (JSONObject)sourceData.get("finorg");
        // Without a finorg, or with a finorg number that matches no bd_finorginfo row, the check
        // is skipped and the import proceeds.
        if (EmptyUtil.isEmpty(finorg)) {
            return;
        }
        List<Object> finOrgIds = QueryServiceHelper.queryPrimaryKeys("bd_finorginfo",
            new QFilter[]{new QFilter("number", "=", finorg.getString("number"))}, "", -1);
        if (EmptyUtil.isEmpty(finOrgIds)) {
            return;
        }
        // Other inner accounts of the same finance organisations are loaded, excluding the current
        // id so the account is not compared with itself.
        QFilter qFilter = new QFilter("finorg", "in", finOrgIds);
        qFilter.and("id", "!=", getModel().getValue("id"));
        DynamicObject[] innerAccountsByOrg = BusinessDataServiceHelper.load("ifm_inneracct",
            "id, relationacc",qFilter.toArray());
        if (EmptyUtil.isEmpty(innerAccountsByOrg)) {
            return;
        }
        List<Long> dbRelateAcctIds = Arrays.stream(innerAccountsByOrg)
            .map(r -> r.getDynamicObjectCollection("relationacc"))
            .flatMap(Collection::stream)
            .map(r -> r.getLong("fbasedataid.id")).collect(Collectors.toList());
        // 转换为账户Id
        List<Object> bankAcctIds = QueryServiceHelper.queryPrimaryKeys("bd_accountbanks",
            new QFilter[]{new QFilter("bankaccountnumber", "in", acctNumSet)}, "", -1);
        if (EmptyUtil.isEmpty(bankAcctIds)) {
            return;
        }
        // 如果存在则不允许导入
        boolean alreadyRelated = false;
        // A single shared id is enough to cancel the whole row with the message below.
        for (Object id : bankAcctIds) {
            if (dbRelateAcctIds.contains(id)) {
                alreadyRelated = true;
                break;
            }
        }
        if (alreadyRelated) {
            e.setCancel(true);
            e.addCancelMessage(0, 0, ResManager.loadKDString("关联账户的值已被其他内部账户引用，请检查。",
                    "InnerAcctEdit_8", "tmc-ifm-formplugin", new Object[0]));
        }
    }
}
