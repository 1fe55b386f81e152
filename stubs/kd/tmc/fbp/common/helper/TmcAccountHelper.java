// Replacement of the common treasury layer: bank accounts (bd_accountbanks) an org may use.
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

public class TmcAccountHelper {
    /** The accounts the org owns. */
    public static QFilter getAccountBankFilterByOrg(long orgId) {
        return new QFilter("company", "=", orgId);
    }
}
