// Replacement of the common treasury layer: the base of the treasury bill editors.
package kd.tmc.fbp.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractTmcBillEdit extends AbstractBillPlugIn {
}
