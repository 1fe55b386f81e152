// Stand-in for the host platform: what a list plugin sees of its list form.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    Object getFocusRowPkId();

    String getBillFormId();

    void refresh();
}
