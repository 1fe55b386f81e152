// Replacement of the common treasury layer: the running balance of an inner account, read from the balance model
// (ifm_accountbalance rows: accountbank, currency, bizdate, and the balance fields).
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.bean.BizBalanceModelBean;

public class BizBalanceModelHelper {
    /** The latest balance of the account in the currency, or null when it has none. */
    public static BizBalanceModelBean getRunningBalance(String balanceType, Long acctId, Long currencyId) {
        QFilter filter = new QFilter("accountbank", "=", acctId).and("currency", "=", currencyId);
        DynamicObjectCollection rows = QueryServiceHelper.query("ifm_accountbalance", balanceType + " as balance",
                filter.toArray(), "bizdate desc", 1);
        return rows.isEmpty() ? null : new BizBalanceModelBean(rows.get(0).getBigDecimal("balance"));
    }
}
