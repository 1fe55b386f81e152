// Replacement of the common treasury layer: the base of the treasury bill lists.
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.BillList;

public abstract class AbstractTmcBillBaseList extends AbstractTmcListPlugin {
    /** The pks of the selected rows. */
    public List<Long> getSelectedIdList() {
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : ((BillList) getControl("billlistap")).getSelectedRows()) {
            ids.add((Long) row.getPrimaryKeyValue());
        }
        return ids;
    }
}
