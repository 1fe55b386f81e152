/*
 * Lists batch bank-interest bills, limited to the business type a subclass supplies. It also tells
 * the batch-list base class how to follow links from each selected batch bill. The upstream ids
 * are the interest objects on the bill's entry rows. The downstream ids are the interest bill ids
 * stored on those same rows. Subclasses provide the business type, the downstream entity name and
 * the form used for "add new".
 */
package kd.tmc.ifm.formplugin.bankint;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.formplugin.list.preint.AbstractTmcIntBillBatchList;
import kd.tmc.fbp.formplugin.list.preint.TmcIntBillListParam;

public abstract class AbstractBankIntEList extends AbstractTmcIntBillBatchList {


    @Override
    protected TmcIntBillListParam getIntBillListParam() {
        TmcIntBillListParam param = new TmcIntBillListParam();
        // The upstream entity is fixed to the bank account interest object, while the downstream
        // entity and the add-new form come from the subclass.
        param.setNavAddNewFormId(getNavAddNewFormId()).setTrackDownEntityName(getTrackDownEntityName()).setTrackUpEntityName("ifm_bankacctintobject");
        return param;
    }

    @Override
    protected List<Long> getTrackUpEntityIds(DynamicObject[] batchBills) {
        List<Long> trackUpBillIds = new ArrayList<>(16);
        for (DynamicObject batchBill : batchBills) {
            DynamicObjectCollection entry = batchBill.getDynamicObjectCollection("entry");
            // Assumes every entry row references an interest object, since the lambda reads its id
            // without a null check.
            List<Long> ids = entry.stream().map(v -> (v.getDynamicObject("intobject")).getLong("id")).collect(Collectors.toList());
            trackUpBillIds.addAll(ids);
        }
        return trackUpBillIds;
    }

    @Override
    protected List<Long> getTrackDownEntityIds(DynamicObject[] batchBills) {
        List<Long> trackDownBillIds = new ArrayList<>(16);
        for (DynamicObject batchBill : batchBills) {
            DynamicObjectCollection entry = batchBill.getDynamicObjectCollection("entry");
            // Ids are concatenated across all selected bills without de-duplication, so a bill id
            // on two rows appears twice.
            List<Long> ids = entry.stream().map(v -> v.getLong("intbillid")).collect(Collectors.toList());
            trackDownBillIds.addAll(ids);
        }
        return trackDownBillIds;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // The condition is appended to the list's existing filters rather than replacing them.
        qFilters.add(new QFilter("biztype", "=", getBizType()));
    }

    protected abstract String getBizType();

    protected abstract String getTrackDownEntityName();

    protected abstract String getNavAddNewFormId();


}
