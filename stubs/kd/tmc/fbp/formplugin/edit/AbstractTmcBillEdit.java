// Replacement of the common treasury layer: the base of the treasury bill editors; initControlEvi is the hook where
// a subclass registers its control listeners.
package kd.tmc.fbp.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractTmcBillEdit extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initControlEvi();
    }

    protected void initControlEvi() {
    }
}
