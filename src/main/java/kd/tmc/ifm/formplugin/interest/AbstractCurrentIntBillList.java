/*
 * Base list plugin for current-interest bills that appends the business-type filter supplied by a
 * subclass to the list's filters.
 */
package kd.tmc.ifm.formplugin.interest;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * 活期利息单列表插件基类：按业务类型过滤
 */
public abstract class AbstractCurrentIntBillList extends AbstractTmcListPlugin {

    /**
     * 当前列表处理的业务类型
     */
    public abstract QFilter getBizTypeFilter();

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // It runs after the base plugin's filters are set, so the subclass filter narrows the list
        // further.
        e.getQFilters().add(this.getBizTypeFilter());
    }
}
