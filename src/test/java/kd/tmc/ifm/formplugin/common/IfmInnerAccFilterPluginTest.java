/*
 * Checks the filter plugin reached from the account balance list. Opening the transaction details
 * of a chosen balance row presets the list's filters. The bank and account pickers are limited to
 * settle-center banks and open inner accounts. Seed data comes from the shared balance fixture
 * plus four detail rows that differ by bank, account and business date.
 */
package kd.tmc.ifm.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;
import kd.tmc.ifm.formplugin.balance.BalanceFixture;

class IfmInnerAccFilterPluginTest extends HostTestBase {
    @BeforeEach
    void seed() {
        BalanceFixture.seed();
        // Only row 603 matches the balance row's bank 502, account 402 and today's date; 604
        // shares bank and account but is dated a day earlier, so the expected row list is just
        // [603].
        run("data ifm_transdetail [{\"id\":601,\"bank\":501,\"accountbank\":401},{\"id\":602,\"bank\":503,\"accountbank\":403},"
                + "{\"id\":603,\"bank\":502,\"accountbank\":402,\"bizdate\":\"today\"},{\"id\":604,\"bank\":502,\"accountbank\":402,\"bizdate\":\"today-1\"}]");
    }

    @Test
    void todaysBalanceGivesTheTodayPresetAndRowsOfUsableCentersInnerAccounts() {
        // The balance row is inserted through SQL with today's date so that selecting it yields
        // the today preset on the detail list.
        String out = run("sql INSERT INTO T_Bei_BankBalance (FId, FAccountBankId, FBankId, FCurrencyId, FBizDate) VALUES (9, 402, 502, 1, CURRENT_DATE)",
                "list ifm_accountbalance", "select 9", "op transdetail", "f7 bank.name", "f7 accountbank.name");
        assertTrue(out.contains("filter company.name: default []"), out);
        assertTrue(out.contains("filter bizdate: default [\"13\"]"), out);
        assertTrue(out.contains("list ifm_transdetail rows [603] filters"), out);
        assertTrue(out.contains("f7 bank.name: [finorgtype.type = \"1\"] -> bd_finorginfo [501, 502, 503]"), out);
        assertTrue(out.contains("f7 accountbank.name: [(acctclassify = \"I\" and acctstatus != \"closed\")] -> am_accountbank [401, 402, 403]"), out);
    }
}
