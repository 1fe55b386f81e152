// Stand-in for the host platform: a combo field and the items its metadata declares.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class ComboProp extends FieldProp {
    private final List<ComboItem> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
