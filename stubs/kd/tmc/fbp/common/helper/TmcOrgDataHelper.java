// Replacement of the common treasury layer: orgs the user holds a permission item for. The grants are perm_userperm rows
// (user, org, permitem, and app or entity where a grant is limited to them).
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {
    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entityId, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("permitem", "=", permItemId)
                .and(new QFilter("app", "=", "").or("app", "=", appId))
                .and(new QFilter("entity", "=", "").or("entity", "=", entityId));
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userperm", "org", filter.toArray())) {
            if (!orgIds.contains(row.getLong("org"))) {
                orgIds.add(row.getLong("org"));
            }
        }
        return orgIds;
    }

    /** The accounting org of a funds org: the bos_org its accountorg names, or null when there is none. */
    public static DynamicObject getAccountOrgByFundsOrg(DynamicObject fundsOrg) {
        long accountOrgId = fundsOrg.getLong("accountorg");
        return accountOrgId == 0L ? null : BusinessDataServiceHelper.loadSingle(accountOrgId, "bos_org");
    }

    /** The current org when the user holds the permission item for it, else the first org the user holds it for. */
    public static DynamicObject getCurrentPermOrg(String appId, String entityId, String permItemId) {
        RequestContext ctx = RequestContext.get();
        List<Long> orgIds = getAuthorizedBankOrgId(ctx.getCurrUserId(), appId, entityId, permItemId);
        if (orgIds.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(orgIds.contains(ctx.getOrgId()) ? ctx.getOrgId() : orgIds.get(0), "bos_org");
    }
}
