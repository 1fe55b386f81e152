/*
 * Tests the inner account freeze bill's form and list through script commands. It covers how a new
 * bill picks its settle center and account and takes over their figures, and how the freeze type
 * gets locked or switched. It also checks what list copy and thaw hand to the new form. The seed
 * adds bank account 20, four balance rows, frozen bill 95 and thawed bill 96.
 */
package kd.tmc.ifm.formplugin.accountfrozen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;
import kd.tmc.ifm.formplugin.inneracct.InnerAcctFixture;
import standin.Host;
import standin.Json;

class InnerAccountFrozenTest extends HostTestBase {
    @BeforeEach
    void seed() {
        InnerAcctFixture.seed();
        InnerAcctFixture.run("data am_accountbank {'id':20,'inneracct':20,'acctclassify':'I'}",
                "data ifm_accountbalance [{'id':90,'accountbank':20,'currency':1,'bizdate':'2026-11-30','amount':5000},"
                        + "{'id':91,'accountbank':20,'currency':1,'bizdate':'2026-12-10','amount':8200.75},"
                        + "{'id':92,'accountbank':20,'currency':1,'bizdate':'2099-01-01','amount':1},"
                        + "{'id':93,'accountbank':20,'currency':2,'bizdate':'2026-12-20','amount':7}]",
                "data ifm_accountfrozen [{'id':95,'settlecenter':10,'account':20,'frozentype':'amount_frozen','frozenstatus':'frozen',"
                        + "'totalfrozenamount':1000,'billstatus':'C','applydate':'2026-12-01','frozenenddate':'2027-01-31','frozenreason':'court','createtime':'2026-12-01'},"
                        + "{'id':96,'settlecenter':10,'account':21,'frozentype':'account_frozen','frozenstatus':'thawed','billstatus':'B',"
                        + "'applydate':'2026-11-01','frozenenddate':'2026-12-31','createtime':'2026-12-05'}]");
    }

    /**
     * Renders the current form's data entity as JSON, so one contains can check several fields at
     * once.
     */
    private static String model() {
        return Json.text(Host.current().getModel().getDataEntity());
    }

    @Test
    void newBillTakesTheOrgsSettleCenterAndTheAccountsFigures() {
        String out = run("open ifm_accountfrozen", "f7 settlecenter", "f7 account", "set account 20");
        assertTrue(out.contains("f7 settlecenter: [id in [10,12]] -> bd_finorginfo [10, 12]"), out);
        assertTrue(out.contains("f7 account: [finorg = 10] -> ifm_inneracct [20, 21]"), out);
        // 8200.75 is row 91's amount, not that of row 90, of row 92 with its later business date,
        // or of row 93 in currency 2; the total 1000 matches bill 95 on account 20.
        assertTrue(model().contains("\"settlecenter\":10,\"account\":20,\"latestaccountblance\":\"8200.75\",\"currency\":1,"
                + "\"totalfrozenamount\":\"1000\",\"frozentype\":\"account_frozen\",\"scorg\":100"), model());
        run("set account 21");
        // Account 21's only freeze bill has no total, so switching to it resets the total to zero.
        assertEquals(0, ((BigDecimal) Host.current().getModel().getValue("totalfrozenamount")).signum());
        run("set frozentype amount_frozen", "set settlecenter 12");
        // Changing the settle center clears the account, and the amount-freeze type makes
        // frozenamount mandatory.
        assertNull(Host.current().getModel().getValue("account"));
        assertTrue(Host.log().contains("mustinput true: frozenamount"));
    }

    @Test
    void accountPickerWaitsForASettleCenter() {
        String out = run("user 1 org 300", "open ifm_accountfrozen", "f7 account");
        // In org 300 no settle center is defaulted, so the account F7 is cancelled with a tip
        // asking for one first.
        assertTrue(out.contains("tip: 请先填写settlecenter。") && out.contains("f7 account: cancelled"), out);
    }

    @Test
    void aFrozenAccountCanOnlyBeThawed() {
        String out = run("open ifm_accountfrozen", "set account 21");
        // Choosing account 21 forces the type to account_thaw and disables it, leaving thaw as the
        // only choice.
        assertTrue(out.contains("enable false: frozentype"), out);
        assertEquals("account_thaw", Host.current().getModel().getValue("frozentype"));
    }

    @Test
    void innerAccountFreezeAndThawLockTheAccount() {
        // Opened for inner_acc_thaw on account 20, the form fills settle center 10 from the
        // account and then locks account, settle center and type.
        String out = run("open ifm_accountfrozen {\"account\":20,\"frozentype\":\"amount_thaw\",\"operation\":\"inner_acc_thaw\"}");
        assertTrue(out.endsWith("enable false: account,settlecenter,frozentype\n"), out);
        assertTrue(model().contains("\"settlecenter\":10,\"account\":20"), model());
    }

    @Test
    void listCopyHandsOnTheBillsFieldsWithItsApplyDate() {
        String out = run("list ifm_accountfrozen", "select 95", "op copy");
        // The list's settle-center filter defaults to 10 and offers 10 and 12; rows come as 96
        // then 95, the later-created first.
        assertTrue(out.contains("filter settlecenter.name: default [\"10\"]"), out);
        assertTrue(out.contains("filter settlecenter.name: filters [id in [10,12]]"), out);
        assertTrue(out.contains("list ifm_accountfrozen rows [96, 95]"), out);
        // Copy hands over the bill's dates, reason, type and settle center with operation
        // account_frozen_copy, and the new form also picks up account 20.
        assertTrue(out.contains("\"applydate\":\"2026-12-01\",\"frozenenddate\":\"2027-01-31\",\"frozenreason\":\"court\","
                + "\"frozentype\":\"amount_frozen\",\"operation\":\"account_frozen_copy\",\"settlecenter\":10}"), out);
        assertTrue(model().contains("\"applydate\":\"2026-12-01\",\"frozenreason\":\"court\",\"account\":20"), model());
    }

    @Test
    void listThawTurnsTheFreezeTypeOrRefuses() {
        String out = run("list ifm_accountfrozen", "select 95", "op thaw", "close", "select 96", "op thaw");
        // Thaw on frozen bill 95 turns amount_frozen into amount_thaw; on thawed bill 96 it is
        // refused with a tip.
        assertTrue(out.contains("params={\"account\":20,\"frozenenddate\":\"2027-01-31\",\"frozentype\":\"amount_thaw\","
                + "\"operation\":\"account_frozen_thaw\",\"settlecenter\":10}"), out);
        // the type stays locked after the account's own type check
        assertTrue(out.contains("enable true: frozentype\nmustinput true: frozenamount\nenable false: settlecenter,account,frozentype,frozenenddate"), out);
        assertTrue(out.contains("tip: 仅冻结状态为已冻结的单据才能解冻。"), out);
    }
}
