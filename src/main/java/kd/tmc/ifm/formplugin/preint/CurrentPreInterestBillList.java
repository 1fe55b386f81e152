/*
 * Drives the list of current deposit interest bookkeeping bills, narrowed to accrual and
 * accrual-reversal types. Bills held in status B that are referenced by a batch accrual bill in
 * status A or B are left out of the list. Red write-off and its undo are cancelled when nothing is
 * selected, and the list refreshes after either one runs.
 */
package kd.tmc.ifm.formplugin.preint;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.formplugin.interest.AbstractCurrentIntBillList;

/**
 * @Description 活期存款利息预提记账处理列表
 *              处理活期存款利息预提、预提冲销类型利息记账单
 *
 */
public class CurrentPreInterestBillList extends AbstractCurrentIntBillList {

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        ListView listView = (ListView) e.getSource();
        // Only lists whose bill form is ifm_currentintbill_p get that form and the localized
        // caption.
        if (StringUtils.equals("ifm_currentintbill_p", listView.getBillFormId())) {
            e.getParameter().setFormId("ifm_currentintbill_p");
            e.getParameter().setCaption(ResManager.loadKDString("活期存款利息预提记账处理", "CurrentPreInterestBillList_0",
                    "tmc-ifm-formplugin", new Object[0]));
        }
    }

    @Override
    public QFilter getBizTypeFilter() {
        return new QFilter("biztype", "in", Arrays.asList("preint", "reversepreint"));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Hides the bills found by getPreIntIds on top of the base filters.
        e.getQFilters().add(new QFilter("id", "not in", this.getPreIntIds()));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Either write-off operation is cancelled when no row is selected.
        if (org.apache.commons.lang3.StringUtils.equalsAny(operateKey, new CharSequence[]{"redwriteoff", "unredwriteoff"}) && EmptyUtil.isEmpty(this.getSelectedId())) {
            args.setCancel(true);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (operateKey.equals("redwriteoff") || operateKey.equals("unredwriteoff")) {
            // Refresh after a write-off or its undo, so changed rows show current data.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * First collects the linked interest bill ids from entries of batch accrual bills in status A
     * or B, skipping zero ids. It then keeps those current interest bills that are themselves in
     * status B.
     */
    private Set<Long> getPreIntIds() {
        DynamicObjectCollection intbillentries = QueryServiceHelper.query("ifm_intbill_batch_pre", "entry.intbillid", new QFilter[]{new QFilter("billstatus", "in", new String[]{"A", "B"}), new QFilter("entry.intbillid", "!=", 0L)});
        DynamicObjectCollection intbills = QueryServiceHelper.query("ifm_currentintbill", "id", new QFilter[]{new QFilter("id", "in", intbillentries.stream().map((o) -> {
            return o.get("entry.intbillid");
        }).toArray()), new QFilter("billstatus", "=", "B")});
        Set<Long> intIds = new HashSet<>();
        intbills.stream().forEach((item) -> {
            intIds.add(item.getLong("id"));
        });
        // Zero is removed so the "not in" filter only ever lists real ids.
        intIds.remove(0L);
        return intIds;
    }


}
