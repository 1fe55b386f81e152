/*
 * Reads settlement center registrations from ifm_settcentersetting and clearinghouse-type
 * institutions from bd_finorginfo. Lookups by institution return the registered organization or
 * the current acceptance date. The authorized-ids method intersects the registered centers, the
 * orgs the user has permission on and the clearinghouse type. The org-based pair resolves an
 * organization's center, with the current request user's permission as a gate.
 */
package kd.tmc.ifm.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * 结算中心：金融机构（bd_finorginfo，类型为清算中心）及其在结算中心参数（ifm_settcentersetting）中的登记
 */
public class IfmSettleCenterHelper {

    /**
     * 金融机构登记为结算中心时的结算中心组织，未登记时为空
     */
    public static Long getSettleCenterOrgIdByFinOrg(Long finOrgId) {
        DynamicObject setting = QueryServiceHelper.queryOne("ifm_settcentersetting", "scorg",
                new QFilter("settlecenter", "=", finOrgId).toArray());
        // A stored organization id of 0 counts as unset, so callers get null in that case rather
        // than 0.
        return setting == null || setting.getLong("scorg") == 0L ? null : setting.getLong("scorg");
    }

    /**
     * 结算中心参数中的当前受理日期，未登记时为空
     */
    public static Date getAcceptDate(Long finOrgId) {
        DynamicObject setting = QueryServiceHelper.queryOne("ifm_settcentersetting", "acceptdate",
                new QFilter("settlecenter", "=", finOrgId).toArray());
        // A registration without an acceptance date returns null, the same as a missing
        // registration.
        return setting == null ? null : setting.getDate("acceptdate");
    }

    /**
     * 已登记的结算中心中，用户对其组织有该应用、实体的权限项的结算中心id
     */
    public static List<Long> getAuthorizedRegisteredSettleCenterIds(Long userId, String appId, String entityId,
                                                                     String permItemId) {
        List<Long> registered = new ArrayList<>();
        // A null filter array reads every registration, so the whole setting table is scanned.
        for (DynamicObject setting : QueryServiceHelper.query("ifm_settcentersetting", "settlecenter", null)) {
            registered.add(setting.getLong("settlecenter"));
        }
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, entityId, permItemId);
        // A center qualifies only when it is registered, its org is among the authorized bank orgs
        // and its type is clearinghouse.
        QFilter filter = new QFilter("id", "in", registered).and("org", "in", orgIds)
                .and("finorgtype.type", "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
        List<Long> ids = new ArrayList<>();
        for (DynamicObject center : QueryServiceHelper.query("bd_finorginfo", "id", filter.toArray())) {
            ids.add(center.getLong("id"));
        }
        return ids;
    }

    /**
     * 组织的结算中心（清算中心类型的金融机构），没有时为空
     */
    public static DynamicObject getSettleFinByOrg(long orgId) {
        QFilter filter = new QFilter("finorgtype.type", "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue())
                .and("org", "=", orgId);
        // Only id, number, name and org are loaded on the returned institution.
        return BusinessDataServiceHelper.loadSingle("bd_finorginfo", "id,number,name,org", filter.toArray());
    }

    /**
     * 当前组织使用的结算中心：当前用户有该组织权限时，组织的结算中心，否则为空
     */
    public static DynamicObject getCurUseSettleCenter(String appId, String entityId, long orgId, String permItemId) {
        // Permission is checked for the user in the current request context, so the result depends
        // on who makes the call.
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, entityId, permItemId);
        return orgIds.contains(orgId) ? getSettleFinByOrg(orgId) : null;
    }
}
