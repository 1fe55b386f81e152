// Replacement of the common treasury layer: the base of the treasury list plugins.
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcListPlugin extends AbstractListPlugin {
    /** The entity the list shows. */
    public String getDataEntityName() {
        return getView().getEntityId();
    }

    /** The pks of the selected rows; empty when none is selected. */
    protected List<Long> getSelectedIdList() {
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : ((IListView) getView()).getSelectedRows()) {
            ids.add((Long) row.getPrimaryKeyValue());
        }
        return ids;
    }

    /** The pk of the selected row, or null unless exactly one row is selected. */
    public Long getSelectedId() {
        ListSelectedRowCollection rows = ((BillList) getControl("billlistap")).getSelectedRows();
        return rows.size() == 1 ? (Long) rows.get(0).getPrimaryKeyValue() : null;
    }

    /** The permission item the list's data is checked against: viewing. */
    public String getPermissionItem() {
        return "47150e89000000ac";
    }
}
