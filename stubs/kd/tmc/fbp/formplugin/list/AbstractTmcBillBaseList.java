// Replacement of the common treasury layer: the base of the treasury bill lists.
package kd.tmc.fbp.formplugin.list;

public abstract class AbstractTmcBillBaseList extends AbstractTmcListPlugin {
}
