/*
 * Runs the add-new wizard for bank-interest batches and checks the trial interest it writes into
 * the new batch. After the seed, each test lists a batch entity, opens the wizard with op new,
 * sets the end date and optionally the picked objects, and runs op next. The current form then
 * holds one entry row per object, with detail rows giving period, principal, rate and amount. In
 * the cases shown, amounts accrue per day over 360 from the day after the last settled date, or
 * from a later start date, and split wherever the balance or the rate changes.
 */
package kd.tmc.ifm.formplugin.bankint;

import static kd.tmc.ifm.formplugin.bankint.BankIntFixture.IO1;
import static kd.tmc.ifm.formplugin.bankint.BankIntFixture.IO2;
import static kd.tmc.ifm.formplugin.bankint.BankIntFixture.IO3;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;
import standin.Host;

class BankIntNavigateTest extends HostTestBase {
    @BeforeEach
    void seed() {
        BankIntFixture.seed();
    }

    /**
     * Reads the stored interest amount of an entry row as plain text, so scale-2 values compare as
     * strings such as "73.88".
     */
    private static String amount(int row) {
        return Host.current().getModel().getEntryEntity("entry").get(row).getBigDecimal("interestamt").toPlainString();
    }

    @Test
    void nextReturnsTheTrialInterestOfThePickedObjectsFromTheirBalances() {
        String out = run("list ifm_intbill_batch_bank", "op new", "set endintdate 2024-03-31", "f7 intobject",
                "set intobject [" + IO1 + "," + IO2 + "]", "op next");
        // The object picker filters on enabled bank-account objects whose last settled date is
        // before the end date. All three seeded objects qualify, IO3 included, though it has no
        // balances.
        assertTrue(out.contains("f7 intobject: [((enable = \"1\" and biztype = \"bankacct\") and lastintdate < \"2024-03-31\")]"
                + " -> ifm_bankacctintobject [" + IO1 + ", " + IO2 + ", " + IO3 + "]"), out);
        assertTrue(out.contains("\"endintdate\":\"2024-03-31\""), out);
        // 4 days of 500000 and 7 of 800000 at 0.35% / 360
        assertEquals("73.88", amount(0));
        // Detail rows come newest period first. 800000 for 03-25..03-31 gives 2800 / 360 × 7 =
        // 54.44, and 500000 for 03-21..03-24 gives 1750 / 360 × 4 = 19.44, which sum to 73.88.
        assertTrue(run("show intdetailentry").contains("[{\"detailbegindate\":\"2024-03-25\",\"detailenddate\":\"2024-03-31\","
                + "\"detailprinciple\":\"800000\",\"detailrate\":\"0.35\",\"detailamount\":\"54.44\"},{\"detailbegindate\":"
                + "\"2024-03-21\",\"detailenddate\":\"2024-03-24\",\"detailprinciple\":\"500000\",\"detailrate\":\"0.35\","
                + "\"detailamount\":\"19.44\"}]"));
        // 7 days of 100000 at 0.3% and 200000 at 1%, then 4 days overdrawn by 50000 at 5%
        assertEquals("16.94", amount(1));
        // Selecting row 1 switches the detail grid to IO2. Its progressive tiers split 300000 into
        // 100000 at 0.3% (5.83 over 7 days) and 200000 at 1% (38.89). The overdrawn 03-28..03-31
        // stretch gives -50000 × 5% / 360 × 4 = -27.78, and 5.83 + 38.89 - 27.78 = 16.94.
        out = run("row entry 1", "show intdetailentry");
        assertTrue(out.contains("{\"detailbegindate\":\"2024-03-28\",\"detailenddate\":\"2024-03-31\",\"detailprinciple\":"
                + "\"-50000\",\"detailrate\":\"5\",\"detailamount\":\"-27.78\"}"), out);
        assertTrue(out.contains("\"detailprinciple\":\"100000\",\"detailrate\":\"0.3\",\"detailamount\":\"5.83\""), out);
        assertTrue(out.contains("\"detailprinciple\":\"200000\",\"detailrate\":\"1\",\"detailamount\":\"38.89\""), out);
    }

    @Test
    void noPickTakesEveryMatchingObjectAndAnObjectStartsAtItsStartDate() {
        // IO3 is moved onto account 11 with a start date of 03-25, after its last settled date of
        // 03-20, so its interest begins at the start date: 7 days of 800000 at 0.35% = 54.44. The
        // quote replace binds only to the first string literal; the rest is already written with
        // double quotes.
        run("data ifm_bankacctintobject {'id':" + IO3 + ",'biztype':'bankacct','enable':'1','currency':1,'intobject':11,"
                .replace('\'', '"') + "\"interestway\":\"single\",\"referrate\":61,\"startintdate\":\"2024-03-25\",\"lastintdate\":\"2024-03-20\"}");
        // An empty pick list lets op next take every object the picker's filter matches, so all
        // three objects get rows.
        BankIntFixture.newBatch("ifm_intbill_batch_bank", "2024-03-31", "");
        assertEquals(3, Host.current().getModel().getEntryRowCount("entry"));
        assertEquals("54.44", amount(2));
        assertEquals("2024-03-25", standin.Json.plain(Host.current().getModel().getValue("startdate", 2), false));
    }

    @Test
    void aRateChangeSplitsThePeriod() {
        // Rate 0.5 from 03-28 splits IO1's 800000 stretch into 03-25..03-27 at 0.35% (23.33) and
        // 03-28..03-31 at 0.5% (44.44). The rate from 04-01 falls after the end date and adds no
        // period.
        BankIntFixture.run("data ifm_referrate {'id':61,'currency':1,'hist_entry':[{'e_effectivedate':'2024-01-01','e_rate':0.35},"
                + "{'e_effectivedate':'2024-03-28','e_rate':0.5},{'e_effectivedate':'2024-04-01','e_rate':9}]}");
        BankIntFixture.newBatch("ifm_intbill_batch_bank", "2024-03-31", IO1);
        assertTrue(run("show intdetailentry").contains("[{\"detailbegindate\":\"2024-03-28\",\"detailenddate\":\"2024-03-31\","
                + "\"detailprinciple\":\"800000\",\"detailrate\":\"0.5\",\"detailamount\":\"44.44\"},{\"detailbegindate\":"
                + "\"2024-03-25\",\"detailenddate\":\"2024-03-27\",\"detailprinciple\":\"800000\",\"detailrate\":\"0.35\","
                + "\"detailamount\":\"23.33\"},"));
    }

    @Test
    void overdrawnDaysAccrueNothingWithoutOverdueInterest() {
        // With overdue interest turned off, IO2 keeps only its two tier amounts, 5.83 + 38.89 =
        // 44.72, and the four overdrawn days add nothing.
        kd.bos.dataentity.entity.DynamicObject io2 = standin.Store.load("ifm_bankacctintobject", Long.valueOf(IO2));
        io2.set("iscaloverint", false);
        standin.Store.save(io2);
        BankIntFixture.newBatch("ifm_intbill_batch_bank", "2024-03-31", IO2);
        assertEquals("44.72", amount(0));
    }

    @Test
    void nothingToAccrueOrNoObjectIsAnError() {
        // An end date of 03-10 is before every object's last settled date of 03-20, so the first
        // next finds no object. IO3 then matches but has no balances, so the second next has
        // nothing to accrue. Both runs cancel the operation with their own error line.
        String out = run("list ifm_accrual_batch_bank", "op new", "set endintdate 2024-03-10", "op next",
                "set endintdate 2024-03-31", "set intobject [" + IO3 + "]", "op next");
        assertTrue(out.contains("error: 没有符合要求的计息对象。\nop next: cancelled"), out);
        assertTrue(out.contains("error: 没有可预提的数据。\nop next: cancelled"), out);
    }

    @Test
    void objectsHeldByAnOpenBatchOfTheSameKindAreNamed() {
        // Open accrual batch 901 (status B) holds IO1. A current-interest wizard still passes for
        // IO1, while an accrual wizard picking IO1 is cancelled with an error naming IO-01, the
        // object's number.
        run("data ifm_accrual_batch_bank {'id':901,'biztype':'preint','billstatus':'B','entry':[{'intobject':" + IO1 + "}]}"
                .replace('\'', '"'));
        String out = run("list ifm_intbill_batch_bank", "op new", "set endintdate 2024-03-31", "set intobject [" + IO1 + "]", "op next");
        assertTrue(out.contains("op next: success"), out);
        out = run("list ifm_accrual_batch_bank", "op new", "set endintdate 2024-03-31", "set intobject [" + IO1 + "," + IO2 + "]", "op next");
        assertTrue(out.contains("error: 存在IO-01正在处理的预提操作，请先完成后再操作。\nop next: cancelled"), out);
    }

    @Test
    void callerPresetsLockTheDateAndChangesClearThePicks() {
        // Opening the wizard with loanIds and initParams disables the end date and fills the
        // company from the orgs. The picker then excludes the preset id IO1, leaving IO2 and IO3,
        // and clearing the company empties the picked objects.
        String out = run("open ifm_navigate_bank_addnew {\"loanIds\":[" + IO1 + "],\"initParams\":{\"endintdate\":\"2024-03-31\","
                + "\"orgs\":[\"100\"],\"currencys\":[\"1\"]}}", "show company", "f7 intobject", "set intobject [" + IO2 + "]",
                "set company []", "show intobject");
        assertTrue(out.contains("enable false: endintdate"), out);
        assertTrue(out.contains("company = [100]"), out);
        assertTrue(out.contains("(lastpreintdate is null and lastintdate < \"2024-03-31\"))) and id not in [" + IO1 + "]) and id not in ["
                + IO1 + "])] -> ifm_bankacctintobject [" + IO2 + ", " + IO3 + "]"), out);
        assertTrue(out.contains("intobject = []"), out);
    }
}
