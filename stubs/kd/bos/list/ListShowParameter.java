// Stand-in for the host platform: shows the list of a bill's entity, or an F7 picker.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect = true;
    private boolean lookUp;
    private long useOrgId;
    private final List<String> plugins = new ArrayList<>();
    private boolean clearPlugins;
    private Object[] selectedRows = new Object[0];

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    /** Plugin class names registered on the show parameter, and whether the form's own plugins are dropped. */
    public List<String> getPlugins() {
        return plugins;
    }

    public boolean isClearPlugins() {
        return clearPlugins;
    }

    public void setClearPlugins(boolean clearPlugins) {
        this.clearPlugins = clearPlugins;
    }

    /** The pks shown as selected when the list opens. */
    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
