/*
 * Works out the frozen amount in effect for the inner account behind a bank account on a given
 * day, using the latest audited freeze bill.
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.ifm.enums.BillStatusEnum;

/**
 * 内部账户冻结（ifm_accountfrozen）
 */
public class InnerAcctFrozenHelper {

    /**
     * 账户（am_accountbank）对应的内部账户在该日生效的冻结总额：该日及之前最近一张已审核冻结单的冻结总额，
     * 冻结已到期或没有冻结时为零
     */
    public static BigDecimal getTotalFrozenAmountByAcctBankId(Long acctBankId, Date bizDate) {
        // Freeze bills are keyed by inner account, so the inner account is first resolved from the
        // bank account record.
        DynamicObject acctBank = QueryServiceHelper.queryOne("am_accountbank", "inneracct",
                new QFilter("id", "=", acctBankId).toArray());
        // A missing bank account record or a null date returns zero without querying freeze bills.
        if (acctBank == null || bizDate == null) {
            return BigDecimal.ZERO;
        }
        QFilter filter = new QFilter("account", "=", acctBank.getLong("inneracct"))
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and("applydate", "<=", bizDate);
        // Ties on applydate are broken by the higher id, so the later bill of the same day wins.
        DynamicObjectCollection bills = QueryServiceHelper.query("ifm_accountfrozen", "totalfrozenamount,frozenenddate",
                filter.toArray(), "applydate desc, id desc", 1);
        if (bills.isEmpty()) {
            return BigDecimal.ZERO;
        }
        Date endDate = bills.get(0).getDate("frozenenddate");
        // An end date before bizDate means expired; an end date equal to bizDate still counts and
        // a missing end date never expires. For example, with an end on the 10th, bizDate on the
        // 11th gives zero and bizDate on the 10th gives the total.
        return endDate != null && endDate.before(bizDate) ? BigDecimal.ZERO : bills.get(0).getBigDecimal("totalfrozenamount");
    }
}
