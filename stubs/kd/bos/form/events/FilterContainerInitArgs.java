// Stand-in for the host platform: the filter panel of a list as it is set up.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(Object source, FilterContainerInitEvent event) {
        super(source);
        this.event = event;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return event.getCommonFilterColumns();
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return event.getSchemeFilterColumns();
    }
}
