// Stand-in for the host platform: a common filter column, with its combo items.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** The default value, or null when the column has none. */
    public String getDefValue() {
        return getDefaultValues().isEmpty() || getDefaultValues().get(0) == null ? null
                : String.valueOf(getDefaultValues().get(0));
    }
}
