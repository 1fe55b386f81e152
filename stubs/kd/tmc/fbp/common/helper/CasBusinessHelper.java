// Replacement of the common treasury layer: the cash journal of a bank account (cas_bankjournal rows: company,
// accountbank, currency, debitamount, creditamount, ischeck).
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CasBusinessHelper {
    /** The journal balance of the account in the currency: debits less credits. */
    public static BigDecimal getBalance(long companyId, long bankAcctId, long currencyId) {
        QFilter filter = new QFilter("company", "=", companyId).and("accountbank", "=", bankAcctId)
                .and("currency", "=", currencyId);
        BigDecimal balance = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("cas_bankjournal", "debitamount,creditamount", filter.toArray())) {
            balance = balance.add(row.getBigDecimal("debitamount")).subtract(row.getBigDecimal("creditamount"));
        }
        return balance;
    }

    /** True when every journal row of the account is checked against the bank statement. */
    public static boolean journalIsCheck(DynamicObject bankAcct) {
        return !QueryServiceHelper.exists("cas_bankjournal", new QFilter("accountbank", "=", bankAcct.getPkValue())
                .and("ischeck", "=", false).toArray());
    }
}
