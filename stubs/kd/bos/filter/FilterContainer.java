// Stand-in for the host platform: the filter panel of a list and the values chosen in it (field -> value).
package kd.bos.filter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    private final Map<String, Object> selectedValues = new HashMap<>();

    public Map<String, Object> getSelectedValues() {
        return selectedValues;
    }
}
