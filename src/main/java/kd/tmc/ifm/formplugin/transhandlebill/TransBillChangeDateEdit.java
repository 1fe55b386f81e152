/*
 * Edits the business date and transfer remark of several transaction handling bills at once. On
 * binding, it loads the bills whose ids arrive in the form's custom parameters and fills one entry
 * row per bill, and the operation column link deletes a row. After a successful save, the rows are
 * checked. If they pass, each row's bizdate and usage are written back to its bill, matched by
 * billid, and the bills are saved.
 */
package kd.tmc.ifm.formplugin.transhandlebill;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.ifm.enums.PaymentChanEnum;

public class TransBillChangeDateEdit extends AbstractTmcBillEdit implements HyperLinkClickListener {

    /**
     * Shared by both loads of ifm_transhandlebill, so any field read from a loaded bill here must
     * be listed.
     */
    private static String SELECT_FIELDS = "id,billno,payeracctbank,paymentchannel,currency,actpayamt,bizdate,usage";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering on the entry grid routes its hyperlink clicks to hyperLinkClick.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Bill ids come from the ids custom parameter; when it is absent or empty, no rows are
        // created.
        List<Long> ids = (List<Long>) customParams.get("ids");
        if (EmptyUtil.isNoEmpty(ids)) {
            DynamicObject[] transHandlBills = TmcDataServiceHelper.load("ifm_transhandlebill", SELECT_FIELDS, new QFilter[] { new QFilter("id", QCP.in, ids) });
            batchCreateEntry(transHandlBills);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        // Clicking the operation cell deletes the model's current entryentity row.
        if ("operation".equals(fieldName)) {
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            this.getModel().deleteEntryRow("entryentity", entryCurrentRowIndex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Failed operations end here, so bills are only written back after the form's own save
        // succeeds.
        if (!args.getOperationResult().isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "save":
                updateBillsFromEntries();
                break;
        }
    }

    // 判断合法性
    private String checkMsg() {
        // Returns an empty string when every row passes; otherwise it returns one line per failing
        // row, or a no-data message if the entry has no rows.
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        if (entryRowCount == 0) {
            return ResManager.loadKDString("暂无数据。", "PayAcceptFillAgentInfoEdit_10", "tmc-ifm-formplugin");
        }
        StringBuilder checkMsg = new StringBuilder();
        for (int i = 0; i < entryRowCount; ++i) {
            DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity", i);
            String paymentChannel = rowEntity.getString("paymentchannel");
            String usage = rowEntity.getString("usage");
            // Rows paid through the BEI channel need a transfer remark; a failing first row (i =
            // 0) is reported as row 1.
            if (PaymentChanEnum.BEI.getValue().equals(paymentChannel) && EmptyUtil.isEmpty(usage)) {
                checkMsg.append(ResManager.loadKDString("第%s行，支付渠道为银企互联，转账附言必填", "TransBillChangeDateEdit_0", "tmc-ifm-formplugin", new Object[]{i + 1})).append("\n");
            }
        }
        return checkMsg.toString();
    }

    // 将分录中的业务日期和转账附言更新到对应单据
    private void updateBillsFromEntries() {
        // Any check message stops the write-back and is shown as a tip for 6000 ms.
        String msg = checkMsg();
        if (EmptyUtil.isNoEmpty(msg)) {
            this.getView().showTipNotification(msg, 6000);
            return;
        }
        DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
        // Collecting billid into a set loads each bill once even if several rows repeat it.
        Set<Object> payBillIds = entrys.stream()
                .map(o -> o.get("billid"))
                .collect(Collectors.toSet());
        DynamicObject[] tansBills = TmcDataServiceHelper.load("ifm_transhandlebill", SELECT_FIELDS, new QFilter[]{new QFilter("id", QCP.in, payBillIds)});
        // Indexing the loaded bills by id lets each entry row find its bill without a nested
        // search.
        HashMap<Long, DynamicObject> billMap = Arrays.stream(tansBills)
                .collect(HashMap::new, (map, bill) -> map.put(bill.getLong("id"), bill), HashMap::putAll);
        for (DynamicObject entry : entrys) {
            DynamicObject bill = billMap.get(entry.getLong("billid"));
            bill.set("bizdate", entry.getDate("bizdate"));
            bill.set("usage", entry.getString("usage"));
        }
        // All changed bills are saved in one call after every row has been applied.
        SaveServiceHelper.save(tansBills);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "TransBillChangeDateEdit_1", "tmc-ifm-formplugin"));
    }

    /**
     * Appends one entryentity row per bill; does nothing for a null or empty array.
     */
    private void batchCreateEntry(DynamicObject[] transHandlBills) {
        if (EmptyUtil.isEmpty(transHandlBills)) return;
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        // Fields are added in the same order as the values in each rowData array below, and the
        // two must stay aligned.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("billid", new Object[0]);
        vs.addField("billno", new Object[0]);
        vs.addField("inneracct", new Object[0]);
        vs.addField("currency", new Object[0]);
        vs.addField("amount", new Object[0]);
        vs.addField("paymentchannel", new Object[0]);
        vs.addField("bizdate", new Object[0]);
        vs.addField("usage", new Object[0]);
        vs.addField("operation", new Object[0]);
        for (DynamicObject tansBill : transHandlBills) {
            // payeracctbank and currency go in as primary keys, actpayamt fills the amount column,
            // and the operation column holds the localized delete text shown as the link.
            Object[] rowData = { tansBill.getLong("id"), tansBill.getString("billno"), getDynamicObjId(tansBill, "payeracctbank"),
                    getDynamicObjId(tansBill, "currency"), tansBill.getBigDecimal("actpayamt"), tansBill.getString("paymentchannel"),
                    tansBill.getDate("bizdate"), tansBill.getString("usage"), ResManager.loadKDString("删除", "TransBillChangeDateEdit_2", "tmc-ifm-formplugin", new Object[0]) };
            vs.addRow(rowData);
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        // Lifting the grid's height limit and refreshing it lets all created rows show.
        Map<String, Object> map = new HashMap(1);
        map.put("heightLimit", false);
        this.getView().updateControlMetadata("entryentity", map);
        this.getView().updateView("entryentity");
    }

    private Object getDynamicObjId(DynamicObject payBill, String prop) {
        DynamicObject value = payBill.getDynamicObject(prop);
        // A missing reference becomes 0L rather than null.
        return EmptyUtil.isNoEmpty(value) ? value.getPkValue() : 0L;
    }
}
