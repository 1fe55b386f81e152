// Replacement of the common treasury layer: the base of the treasury list plugins.
package kd.tmc.fbp.formplugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcListPlugin extends AbstractListPlugin {
    /** The entity the list shows. */
    public String getDataEntityName() {
        return getView().getEntityId();
    }
}
