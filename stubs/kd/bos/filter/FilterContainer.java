// Stand-in for the host platform: the filter panel of a list and the values chosen in it (field -> values).
package kd.bos.filter;

import java.util.Map;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    public Map<String, Object> getSelectedValues() {
        return ((standin.FormView) view).getSelectedFilterValues();
    }
}
