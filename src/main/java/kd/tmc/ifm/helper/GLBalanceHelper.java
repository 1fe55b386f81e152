/*
 * Loads the general-ledger account book, with its account table, of an accounting organization, or
 * null when none exists.
 */
package kd.tmc.ifm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 总账账簿查询
 */
public class GLBalanceHelper {

    /**
     * 核算组织的账簿（带科目表），没有时为null
     */
    public static DynamicObject getAccountBook(long accountOrgId) {
        return BusinessDataServiceHelper.loadSingle("gl_accountbook", "id,org,accounttable",
                new QFilter("org", "=", accountOrgId).toArray());
    }
}
