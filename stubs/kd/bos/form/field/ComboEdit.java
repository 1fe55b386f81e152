// Stand-in for the host platform: a combo field editor.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        log("comboitems " + key + ": " + items);
    }
}
