// Stand-in for the host platform: a filter column of a list builds its choices; the values chosen in the other
// common filter columns come with it.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterColumnSetFilterEvent extends SetFilterEvent {
    private final Map<String, List<Object>> commonFilterValues;

    public FilterColumnSetFilterEvent(Object source, String fieldName, Map<String, List<Object>> commonFilterValues) {
        super(source, fieldName);
        this.commonFilterValues = commonFilterValues;
    }

    /** The values chosen in a common filter column; empty when none. */
    public List<Object> getCommonFilterValue(String fieldName) {
        List<Object> values = commonFilterValues.get(fieldName);
        return values == null ? new ArrayList<>() : values;
    }
}
