/*
 * Runs after the balance engine updates or rolls back rows of the bank balance table. It
 * re-derives each affected row's end date, opening balance, balance and available/frozen amounts.
 * On update, each row is linked to its neighbours for the same account and currency. The nearest
 * earlier record supplies the opening balance and gets its end date set to this row's business
 * date. The nearest later record's business date becomes this row's end date. Rollback only
 * recomputes the balance and available amounts with the stored end date. Both paths then publish
 * the touched ids to a queue for recalculation.
 */
package kd.tmc.ifm.formplugin.balance;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.InnerAcctFrozenHelper;

/*
 * 余额重算后更新ifm_accountbalance
 */
public class BalanceUpdatePlugin extends AbstractFormPlugin implements IBalanceUpdatePlugin {

    private static final Log logger = LogFactory.getLog(BalanceUpdatePlugin.class);

    //更新上期余额sql
    private static final String UPDATE_LSTBALANCE_SQL = "UPDATE T_Bei_BankBalance SET FLstBalance = ? WHERE FId = ?";

    //更新可用余额sql
    private static final String UPDATE_VALIBALANCE_NEW_SQL = "UPDATE T_Bei_BankBalance SET FValiBalance = (case when FAmount-?>0 then FAmount-? else 0 end), FFreezeBalance = ? WHERE FId = ?";
    private static final String UPDATE_VALIBALANCE_SQL = "UPDATE T_Bei_BankBalance SET FValiBalance = FAmount, FFreezeBalance = 0 WHERE FId = ?";

    //更新余额sql
    private static final String UPDATE_BALANCE_SQL = "UPDATE T_Bei_BankBalance SET FAmount = FLstBalance + FCreditAmount - FDebitAmount, fmodifytime=?, fenddate=? where Fid =? ";

    private static final String UPDATE_BALANCE_ENDDATE = "UPDATE T_Bei_BankBalance SET Fenddate =? where fid=?";



    @Override
    public void afterUpdate(BalanceUpdateArgs args) {
        Set<Long> idSet = new HashSet<Long>(2);
        //获取余额表中已经被更新的数据
        try (DataSet ds = queryBalanceData(args)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("Fid");
                // Starts from the stored end date. It is replaced below whenever the neighbouring
                // records are re-read.
                Date endDate=row.getDate("fenddate");
                //查询上期余额
                DynamicObject lastBalance = queryLstBalance(row);
                //更新上期余额
                if (lastBalance != null) {
                    // Closes the previous period at this row's business date. This row's own end
                    // date then comes from the next later record.
                    updateLstBalanceEndate(lastBalance.getLong("id"), row.getDate("fbizdate"));//更新上期失效时间为本期生效时间
                    endDate = queryNextBalanceEndDate(row);
                    // Must run before updateBalance because UPDATE_BALANCE_SQL reads FLstBalance
                    // from the table.
                    updateLstBalance(id, lastBalance.getBigDecimal("amount"));
                } else if (EmptyUtil.isEmpty(endDate)) {
                    endDate=queryNextBalanceEndDate(row);
                }
                updateBalance(id, endDate);
                // Runs after updateBalance so the available amount is derived from the freshly
                // computed FAmount.
                updateValidBalance(row);
                idSet.add(id);
            }
        }
        // Ids are published even when the set is empty.
        sendRecalMessage(idSet);
    }

    @Override
    public void afterRollback(BalanceUpdateArgs args) {
        Set<Long> idSet = new HashSet<Long>(2);
        //获取余额表中已经被更新的数据
        try (DataSet ds = queryBalanceData(args)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("Fid");
                Date endDate=row.getDate("fenddate");
                updateBalance(id, endDate);
                updateValidBalance(row);
                idSet.add(id);
            }
        }
        sendRecalMessage(idSet);
    }

    //发送重算消息
    private void sendRecalMessage(Set<Long> ids) {
        MessagePublisher pub = null;
        try {
            // Uses the prefixed queue name when it can be created. If that fails with a
            // KDException, it logs a warning and falls back to the unprefixed queue name.
            pub = MQFactory.get().createSimplePublisher("tmc", "tmc.innerbal_queue");
        } catch (KDException e) {
            logger.warn("tmc.innerbal_queue:", e);
            pub = MQFactory.get().createSimplePublisher("tmc", "innerbal_queue");
        }
        try {
            // Published inside the TMC database transaction, and the publisher is closed in every
            // case.
            pub.publishInDbTranscation(DBRouteConst.TMC.getRouteKey(), ids);
        } finally {
            pub.close();
        }
    }

    private DataSet queryBalanceData(BalanceUpdateArgs args) {
        return args.getUpdatedBalData("Fid,FCompanyId,FAccountBankId,FCurrencyId,FBizDate,fenddate,FAmount,FLstBalance");
    }

    //查询上期余额
    private DynamicObject queryLstBalance(Row row) {
        // 已有上期余额且失效日期不为空时,无需查询上期余额
        BigDecimal lstBalance = row.getBigDecimal("FLstBalance");
        // Skips the lookup when both the opening balance and the end date are already set, so the
        // row is treated as already linked.
        if (EmptyUtil.isNoEmpty(lstBalance) && EmptyUtil.isNoEmpty(row.getDate("fenddate"))) {
            return null;
        }
        Long innerAcctId = row.getLong("FAccountBankId");
        Long currencyId = row.getLong("FCurrencyId");
        Date bizDate = row.getDate("FBizDate");
        QFilter filter = new QFilter("accountbank.id", "=", innerAcctId);
        filter.and(new QFilter("currency.id", "=", currencyId));
        filter.and(new QFilter("bizdate", "<", bizDate));
        // Sorting by bizdate descending with a limit of 1 returns the latest balance strictly
        // before this row's date for the same account and currency.
        DynamicObjectCollection colls = QueryServiceHelper.query("ifm_accountbalance", "id,amount", filter.toArray(), "bizdate desc", 1);
        if (EmptyUtil.isNoEmpty(colls)) {
            return colls.get(0);
        }
        return null;
    }

    //查询下一条余额的生效时间
    private Date queryNextBalanceEndDate(Row row) {
        Long innerAcctId = row.getLong("FAccountBankId");
        Long currencyId = row.getLong("FCurrencyId");
        Date bizDate = row.getDate("FBizDate");
        QFilter filter = new QFilter("accountbank.id", "=", innerAcctId);
        filter.and(new QFilter("currency.id", "=", currencyId));
        filter.and(new QFilter("bizdate", ">", bizDate));
        DynamicObjectCollection colls = QueryServiceHelper.query("ifm_accountbalance", "bizdate", filter.toArray(), "bizdate", 1);
        if (EmptyUtil.isNoEmpty(colls)) {
            return colls.get(0).getDate("bizdate");
        }
        // With no later record, the row stays open with a far-future end date.
        return DateUtils.stringToDate("9999-12-31", "yyyy-MM-dd");
    }

    //更新上期余额
    private void updateLstBalance(Long id, BigDecimal lstBalance) {
        DB.update(DBRouteConst.TMC, UPDATE_LSTBALANCE_SQL, new Object[]{lstBalance, id});
    }

    //更新上期余额失效时间
    private void updateLstBalanceEndate(Long id, Date endDate) {
        DB.update(DBRouteConst.TMC, UPDATE_BALANCE_ENDDATE, new Object[]{endDate, id});

    }

    //更新余额
    private void updateBalance(Long id, Date endDate) {
        DB.update(DBRouteConst.TMC, UPDATE_BALANCE_SQL, new Object[]{new Date(), endDate, id});
    }

    //更新可用余额
    private void updateValidBalance(Row row) {
        updateValidBalanceByFrozenAmount(row);
    }

    //根据冻结余额来计算可用余额
    private void updateValidBalanceByFrozenAmount(Row row) {
        Long accountBankId = row.getLong("FAccountBankId");
        Long id = row.getLong("FId");

        BigDecimal frozenAmount = InnerAcctFrozenHelper.getTotalFrozenAmountByAcctBankId(accountBankId, row.getDate("FBizDate"));

        // Zero or negative frozen totals clear the freeze, making the available balance equal to
        // the full amount.
        if (frozenAmount.compareTo(BigDecimal.ZERO) <= 0) {
            //无冻结金额,可用余额=账户余额
            DB.update(DBRouteConst.TMC, UPDATE_VALIBALANCE_SQL, new Object[]{row.getLong("Fid")});
            return;
        }

        //更新可用余额
        DB.update(DBRouteConst.TMC, UPDATE_VALIBALANCE_NEW_SQL, new Object[]{frozenAmount, frozenAmount, frozenAmount, id});
    }

}
