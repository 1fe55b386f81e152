/*
 * Calculates interest for bank-account interest objects from bank-link balances. callBankInt walks
 * each day from the clamped begin date to the end date and tracks the latest balance and reference
 * rate on or before that day. It closes a segment whenever either value changes and passes each
 * segment to addDetails. addDetails splits a segment into one or more principal and rate parts and
 * turns each into a rounded detail line, and the bill total is the sum of those lines.
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.IntObjectTypeEnum;
import kd.tmc.ifm.enums.InterestWayEnum;

/**
 * 计息相关查询
 */
public class InterestCalcHelper {

    /** 计息天数基准：年利率按360天折算日利率 */
    private static final BigDecimal DAYS_OF_YEAR = new BigDecimal(360);

    /**
     * Together with DAYS_OF_YEAR it forms the divisor 36,000, which turns a percent annual rate
     * into daily interest.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** 浮动点数（BP）折算为百分点 */
    private static final BigDecimal BP_PER_PERCENT = new BigDecimal(100);

    /**
     * 查询银行账户的计息对象（带实际计息内部账户），账户为空或没有计息对象时为null
     */
    public static DynamicObject queryIntObject(DynamicObject bankAcct) {
        if (bankAcct == null) {
            return null;
        }
        // The object is matched by the bank account's primary key and the bank-account biztype;
        // only id, intobject and intinneracct are loaded.
        return BusinessDataServiceHelper.loadSingle("ifm_bankacctintobject", "id,intobject,intinneracct",
                new QFilter("intobject", "=", bankAcct.getPkValue())
                        .and("biztype", "=", IntObjectTypeEnum.BANKACCT.getValue()).toArray());
    }

    /**
     * 银行账户计息对象在 [beginDate, endDate] 的利息试算（预提与结息算法相同，区别只在调用方给的起息日）。
     * 每日余额取银企余额（bei_bankbalance）中当日或之前最近一天的余额，余额相同的连续日期合为一段；
     * 计息起始日（startintdate）之前不计息。每段利息 = 计息本金 × 年利率% × 天数 / 360，按币别精度四舍五入。
     * 正余额按存款利率计息：单一利率取参考利率当日及之前最近生效的历史利率（hist_entry.e_rate），利率变动处也分段；
     * 累进计息按存款利率分录的金额范围分段、
     * 各段按本段利率（depositrate）。负余额（透支）在计算逾期利息时按逾期利率计息，利息为负：累进计息按逾期利率分录
     * （overrate）分段，否则为参考利率加减逾期浮动点数（oversign、overpoints，BP）。余额只取银企余额，
     * 利息来源（intSource）没有别的取数。没有利息时为null。
     */
    public static IntBillInfo callBankInt(DynamicObject intObject, Date beginDate, Date endDate, boolean isCalOverInt,
                                          boolean isPreInt, String intSource) {
        if (intObject == null || beginDate == null || endDate == null) {
            return null;
        }
        // Dates are truncated to the day so the loop below steps in whole days and comparisons
        // ignore time of day.
        Date begin = DateUtils.truncateDate(beginDate);
        Date end = DateUtils.truncateDate(endDate);
        Date startIntDate = intObject.getDate("startintdate");
        // A begin date before the interest start date moves forward to that start date; the
        // clamped date is also the bill's begin date.
        if (startIntDate != null && begin.before(DateUtils.truncateDate(startIntDate))) {
            begin = DateUtils.truncateDate(startIntDate);
        }
        // After clamping, a range that ends before it begins yields no bill.
        if (begin.after(end)) {
            return null;
        }
        DynamicObject currency = intObject.getDynamicObject("currency");
        // Precision falls back to 2 decimals when the object has no currency or the currency lacks
        // amtprecision.
        int precision = currency == null || !currency.containsProperty("amtprecision") ? 2 : currency.getInt("amtprecision");
        // Rows before begin are loaded too, ascending by date, so the first day picks up the most
        // recent earlier balance.
        DynamicObjectCollection balances = QueryServiceHelper.query("bei_bankbalance", "bizdate,amount",
                new QFilter[]{new QFilter("accountbank", "=", intObject.getLong("intobject.id")),
                        new QFilter("currency", "=", intObject.getLong("currency.id")),
                        new QFilter("bizdate", "<=", end)}, "bizdate");
        // Progressive objects query with id 0 in place of a reference rate; on that path
        // addDetails ignores the rate and uses band rates instead.
        long referRate = InterestWayEnum.isProgression(intObject.get("interestway")) ? 0L : intObject.getLong("referrate.id");
        // Rate history is loaded ascending by effective date up to end and is read with the same
        // forward cursor approach as balances.
        DynamicObjectCollection rates = QueryServiceHelper.query("ifm_referrate", "hist_entry.e_effectivedate as date,hist_entry.e_rate as rate",
                new QFilter[]{new QFilter("id", "=", referRate), new QFilter("hist_entry.e_effectivedate", "<=", end)},
                "hist_entry.e_effectivedate");
        List<IntBillDetailInfo> details = new ArrayList<>();
        // next and nextRate are forward-only cursors into the two sorted lists, so each record is
        // read once over the whole loop.
        int next = 0;
        int nextRate = 0;
        BigDecimal balance = BigDecimal.ZERO;
        BigDecimal rate = BigDecimal.ZERO;
        Date segBegin = null;
        BigDecimal segBalance = null;
        BigDecimal segRate = null;
        // Both ends are inclusive; for example, 1 to 3 March visits three days.
        for (Date day = begin; !day.after(end); day = DateUtils.getNextDay(day, 1)) {
            // Every balance dated on or before the day is consumed and the last one wins; before
            // the first record the balance stays zero.
            while (next < balances.size() && !balances.get(next).getDate("bizdate").after(day)) {
                balance = balances.get(next++).getBigDecimal("amount");
            }
            while (nextRate < rates.size() && !rates.get(nextRate).getDate("date").after(day)) {
                rate = rates.get(nextRate++).getBigDecimal("rate");
            }
            // compareTo is used instead of equals, so 100 and 100.00 do not split a segment.
            if (segBalance == null || segBalance.compareTo(balance) != 0 || segRate.compareTo(rate) != 0) {
                if (segBalance != null) {
                    // The previous segment ends on the day before the change; for example, a
                    // change on the 5th closes the old segment on the 4th.
                    addDetails(details, intObject, segBegin, DateUtils.getNextDay(day, -1), segBalance, segRate, isCalOverInt,
                            precision);
                }
                segBegin = day;
                segBalance = balance;
                segRate = rate;
            }
        }
        // The loop always runs at least once because begin is not after end, so the last segment
        // is set when it is closed here.
        addDetails(details, intObject, segBegin, end, segBalance, segRate, isCalOverInt, precision);
        // No detail means every segment had zero balance, zero rate or an overdraft that was
        // skipped.
        if (details.isEmpty()) {
            return null;
        }
        IntBillInfo intBill = new IntBillInfo();
        intBill.setBeginDate(begin);
        intBill.setEndDate(end);
        intBill.setBizDate(end);
        // The total is the sum of detail amounts that are each already rounded, so it can differ
        // from rounding the unrounded total.
        intBill.setAmount(details.stream().map(IntBillDetailInfo::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add));
        intBill.setDetails(details);
        return intBill;
    }

    /**
     * 一段余额和参考利率（referRate）不变的日期的利息明细：每个利率（累进时每个金额范围）一条
     */
    private static void addDetails(List<IntBillDetailInfo> details, DynamicObject intObject, Date begin, Date end,
                                   BigDecimal balance, BigDecimal referRate, boolean isCalOverInt, int precision) {
        // Interest method, sign and band fields are read per segment, so a segment never mixes
        // deposit and overdue rates.
        boolean progression = InterestWayEnum.isProgression(intObject.get("interestway"));
        boolean overdraft = balance.signum() < 0;
        // A zero balance, or a negative balance when overdue interest is off, adds no detail.
        if (balance.signum() == 0 || overdraft && !isCalOverInt) {
            return;
        }
        // Bands and parts use the absolute amount; the sign is applied again to the principal
        // below.
        BigDecimal amount = balance.abs();
        List<BigDecimal[]> parts = new ArrayList<>();
        if (progression) {
            // The overdue entry uses depositbegin, depositend and overrate, while the deposit
            // entry uses depositamtbegin, depositamtend and depositrate.
            String entry = overdraft ? "overint_entry" : "depositint_entry";
            for (DynamicObject band : intObject.getDynamicObjectCollection(entry)) {
                BigDecimal from = band.getBigDecimal(overdraft ? "depositbegin" : "depositamtbegin");
                BigDecimal to = band.getBigDecimal(overdraft ? "depositend" : "depositamtend");
                // Each band takes the amount capped at its end minus its start. For example,
                // 150,000 over bands 0–100,000 and 100,000–open gives parts of 100,000 and 50,000;
                // a band starting above the amount goes negative and is skipped.
                BigDecimal part = (EmptyUtil.isEmpty(to) ? amount : amount.min(to)).subtract(from);
                if (part.signum() > 0) {
                    parts.add(new BigDecimal[]{part, band.getBigDecimal(overdraft ? "overrate" : "depositrate")});
                }
            }
        } else {
            BigDecimal rate = referRate;
            if (overdraft) {
                // Points are divided by 100 to give percent; for example, 50 BP becomes 0.5.
                BigDecimal points = intObject.getBigDecimal("overpoints").divide(BP_PER_PERCENT);
                // Only the exact sign "-" subtracts; any other value, including empty, adds the
                // points.
                rate = "-".equals(intObject.getString("oversign")) ? rate.subtract(points) : rate.add(points);
            }
            parts.add(new BigDecimal[]{amount, rate});
        }
        // A single day count from DateUtils.getDiffDays applies to every part of the segment.
        int days = DateUtils.getDiffDays(begin, end);
        for (BigDecimal[] part : parts) {
            // Zero-rate parts are skipped, so a band or reference rate of zero produces no line.
            if (part[1].signum() == 0) {
                continue;
            }
            // An overdraft principal is negated, so overdue interest comes out negative.
            BigDecimal principle = overdraft ? part[0].negate() : part[0];
            IntBillDetailInfo detail = new IntBillDetailInfo();
            detail.setBeginDate(begin);
            detail.setEndDate(end);
            detail.setPrinciple(principle);
            detail.setRate(part[1]);
            // Interest is principal × rate × days ÷ 36,000, rounded half-up to the currency
            // precision; for example, 10,000 at 1.5 for 30 days gives 12.50.
            detail.setAmount(principle.multiply(part[1]).multiply(new BigDecimal(days))
                    .divide(HUNDRED.multiply(DAYS_OF_YEAR), precision, RoundingMode.HALF_UP));
            details.add(detail);
        }
    }
}
