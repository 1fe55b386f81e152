/*
 * Reads a bank account's latest bank-link balance for one organization and currency from
 * bei_bankbalance.
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 银行账户余额：银企余额（bei_bankbalance：company、accountbank、currency、bizdate、amount）
 */
public class BankAccountBalanceHelper {

    /**
     * 组织的银行账户在该币别的当前余额（最近一天的余额），没有余额时为null
     */
    public static BigDecimal getBankBalance(long acctId, long orgId, long currencyId) {
        QFilter filter = new QFilter("company", "=", orgId).and("accountbank", "=", acctId)
                .and("currency", "=", currencyId);
        // Sorting by bizdate descending with a limit of one returns the newest record; there is no
        // bound on bizdate, so a future-dated row would win.
        DynamicObjectCollection balances = QueryServiceHelper.query("bei_bankbalance", "amount", filter.toArray(),
                "bizdate desc", 1);
        // An empty result returns null rather than zero, so callers can tell that no balance
        // exists from a zero balance.
        return balances.isEmpty() ? null : balances.get(0).getBigDecimal("amount");
    }
}
