// Replacement of the common treasury layer: an org's accounting settings (tmc_systemstatusctrol: org,
// standardcurrency, exratetable), or null when the org has none.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemStatusCtrolHelper {
    public static DynamicObject getSystemStatusCtrol(long orgId) {
        return BusinessDataServiceHelper.loadSingle("tmc_systemstatusctrol", "standardcurrency,exratetable",
                new QFilter("org", "=", orgId).toArray());
    }
}
