// Replacement of the common treasury layer: the base of the treasury bill lists.
package kd.tmc.fbp.formplugin.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;

public abstract class AbstractTmcBillBaseList extends AbstractTmcListPlugin {
    /** The pk of the selected row, or null unless exactly one row is selected. */
    public Long getSelectedId() {
        ListSelectedRowCollection rows = ((BillList) getControl("billlistap")).getSelectedRows();
        return rows.size() == 1 ? (Long) rows.get(0).getPrimaryKeyValue() : null;
    }
}
