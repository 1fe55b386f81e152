// Replacement of the common treasury layer: the settle centers (clearing-house fin orgs, bd_finorginfo) the current
// user may use: those whose org the user holds the permission item for.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;

public class SettleCenterHelper {
    public static Set<DynamicObject> getAuthorizedSettleCenters(String appId, String entityId, String permItemId) {
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
                entityId, permItemId);
        QFilter filter = new QFilter("finorgtype.type", "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue())
                .and("org", "in", orgIds);
        Set<DynamicObject> centers = new LinkedHashSet<>();
        for (DynamicObject center : BusinessDataServiceHelper.load("bd_finorginfo", "id,org", filter.toArray())) {
            centers.add(center);
        }
        return centers;
    }

    public static Set<Long> hasPermissionSettleCenter(String appId, String entityId, String permItemId) {
        Set<Long> ids = new LinkedHashSet<>();
        getAuthorizedSettleCenters(appId, entityId, permItemId).forEach(center -> ids.add(center.getLong("id")));
        return ids;
    }
}
