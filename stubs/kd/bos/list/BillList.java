// Stand-in for the host platform: the grid of a list form: its selection, entity and filters.
package kd.bos.list;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import standin.FormView;

public class BillList extends Control {
    private FormView list() {
        return (FormView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = list().getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    public String getEntityId() {
        return list().getEntityId();
    }

    public MainEntityType getEntityType() {
        return new MainEntityType(list().getEntityId());
    }

    public void setFilter(QFilter filter) {
        list().getListFilters().add(filter);
    }

    public void setOrderBy(String orderBy) {
        list().setListOrderBy(orderBy);
    }

    public void refresh() {
        list().refreshList();
    }

    public void refreshData() {
        list().refreshList();
    }
}
