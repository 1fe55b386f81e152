/*
 * Reads an inner account's latest balance for one currency on or before a date from
 * ifm_accountbalance.
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 内部账户余额（ifm_accountbalance）
 */
public class InnerAccountBalanceHelper {

    /**
     * 内部账户在该日的当前余额：其账户（am_accountbank）该币种该日及之前最近一期的余额，没有余额时为零
     */
    public static BigDecimal getInnerAcctCurBalance(long innerAcctId, long currencyId, Date date) {
        // Balances are stored per am_accountbank record, so the inner account is reached through
        // accountbank.inneracct.
        QFilter filter = new QFilter("accountbank.inneracct", "=", innerAcctId).and("currency", "=", currencyId)
                .and("bizdate", "<=", date);
        // Descending date with a limit of one picks the nearest date not after the given day; for
        // example, records on the 1st and 5th asked for the 3rd give the 1st.
        DynamicObjectCollection balances = QueryServiceHelper.query("ifm_accountbalance", "amount", filter.toArray(),
                "bizdate desc", 1);
        return balances.isEmpty() ? BigDecimal.ZERO : balances.get(0).getBigDecimal("amount");
    }
}
