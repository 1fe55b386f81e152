// Stand-in for the host platform: show parameters of common forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A list of the entity opened as a picker. */
    public static ListShowParameter createShowListForm(String entity, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    public static ListShowParameter createShowListForm(String entity, boolean isMultiSelect, int f7Style) {
        return createShowListForm(entity, isMultiSelect);
    }

    /** The picker; the stand-in does not model the last flag. */
    public static ListShowParameter createShowListForm(String entity, boolean isMultiSelect, int f7Style, boolean flag) {
        return createShowListForm(entity, isMultiSelect);
    }
}
