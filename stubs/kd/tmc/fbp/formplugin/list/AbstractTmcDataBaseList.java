// Replacement of the common treasury layer: the base of the treasury basedata lists: the single selected row, and the
// extra filters a plugin gives a filter column (its list filter and its F7).
package kd.tmc.fbp.formplugin.list;

import java.util.Collections;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

public abstract class AbstractTmcDataBaseList extends AbstractTmcListPlugin {
    /** The pk of the selected row when exactly one is selected, else null. */
    public Long getSelectedId() {
        ListSelectedRowCollection rows = ((BillList) getControl("billlistap")).getSelectedRows();
        return rows.size() == 1 ? (Long) rows.get(0).getPrimaryKeyValue() : null;
    }

    /** Extra filters of a filter column; none by default. */
    protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
        return Collections.emptyList();
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        args.getQFilters().addAll(addCustomFilterForFilterCol(args.getFieldName()));
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        args.getQFilters().addAll(addCustomFilterForFilterCol(args.getFieldName()));
    }
}
