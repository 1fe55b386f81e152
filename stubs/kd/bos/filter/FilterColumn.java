// Stand-in for the host platform: a column of a list's filter panel.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object... values) {
        this.defaultValues = new ArrayList<>(java.util.Arrays.asList(values));
    }

    public void setDefaultValues(List<Object> values) {
        this.defaultValues = values;
    }

    public void setDefaultValue(Object value) {
        setDefaultValues(value);
    }
}
