/*
 * List plugin for bank accrual bills. It refreshes the list after a successful red write-off or
 * its reversal, and cancels either operation when no row is selected. It also hides accrual bills
 * that open batch accrual bills already reference, by adding an id exclusion to the list filter.
 */
package kd.tmc.ifm.formplugin.bankint.preint;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public class BankPreIntList extends AbstractTmcListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Red write-off and its reversal need a selected bill, so the operation is cancelled
        // rather than run on an empty selection.
        if ((StringUtils.equals(operateKey, "redwriteoff") ||
                StringUtils.equals(operateKey, "unredwriteoff")) && EmptyUtil.isEmpty(getSelectedId())) {
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ((StringUtils.equals(operateKey, "redwriteoff") ||
                StringUtils.equals(operateKey, "unredwriteoff")) && args.getOperationResult().isSuccess()) {
            // The list is reloaded only on success, so it shows the changed rows.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The excluded ids come from two queries that run each time the filter is built.
        e.getQFilters().add(new QFilter("id", "not in", getPreIntIds()));
    }

    /**
     * 已被暂存或已提交的批量预提单引用且已审核的预提单id
     */
    private Set<Long> getPreIntIds() {
        // First query: bill ids linked from entries of batch accrual bills with status A or B,
        // skipping entries whose link is 0.
        DynamicObjectCollection intbillentries = QueryServiceHelper.query("ifm_accrual_batch_bank", "entry.intbillid",
                new QFilter[]{
                new QFilter("billstatus", "in", new String[]{"A", "B"}),
                new QFilter("entry.intbillid", "!=", 0L)});
        // Second query: keeps only linked ids whose accrual bill has status B, so bills in other
        // states stay visible in the list.
        DynamicObjectCollection intbills = QueryServiceHelper.query("ifm_preintbill_bank", "id",
                new QFilter[]{new QFilter("id", "in", intbillentries.stream().map((o) -> {
                    return o.get("entry.intbillid");
                }).toArray()), new QFilter("billstatus", "=", "B")});
        Set<Long> intIds = new HashSet<>();
        intbills.stream().forEach((item) -> {
            intIds.add(item.getLong("id"));
        });
        // Removing 0 keeps an empty id out of the "not in" set.
        intIds.remove(0L);
        return intIds;
    }
}
