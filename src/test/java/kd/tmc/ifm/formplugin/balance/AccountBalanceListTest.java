/*
 * Tests the inner account balance list. Choosing a settle center narrows the company and account
 * filters and the rows, and transdetail on a focused row opens the detail list with that row's
 * values as defaults.
 */
package kd.tmc.ifm.formplugin.balance;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;

class AccountBalanceListTest extends HostTestBase {
    @BeforeEach
    void seed() {
        BalanceFixture.seed();
    }

    @Test
    void theChosenSettleCenterNarrowsCompaniesAccountsAndRows() {
        String out = run("list ifm_accountbalance", "f7 accountbank.bank.name", "f7 accountbank.name");
        assertTrue(out.contains("filter company.name: default [\"\"]"), out);
        // Center 503, of org 300, is not offered.
        assertTrue(out.contains("f7 accountbank.bank.name: [id in [501,502]] -> bd_finorginfo [501, 502]"), out);
        // Before a center is chosen, the account F7 lists the three inner-class accounts; 404 is
        // class B.
        assertTrue(out.contains("f7 accountbank.name: [acctclassify = \"I\"] -> am_accountbank [401, 402, 403]"), out);
        out = run("filter accountbank.bank.name 502");
        // Choosing 502 narrows companies to 200, accounts to 402 and rows to row 4, the only
        // balance on that center.
        assertTrue(out.contains("filter company.name: filters [id in [200]] -> bos_org [200]"), out);
        assertTrue(out.contains("filter accountbank.name: filters [(acctclassify = \"I\" and bank in [502])] -> am_accountbank [402]"), out);
        assertTrue(out.contains("list ifm_accountbalance rows [4]"), out);
        // The choice is not kept for the F7 of the account column.
        out = run("f7 accountbank.name");
        assertTrue(out.contains("f7 accountbank.name: [acctclassify = \"I\"] -> am_accountbank [401, 402, 403]"), out);
    }

    @Test
    void transactionDetailsOfTheFocusedRowOpenWithItsFilters() {
        String out = run("list ifm_accountbalance", "select 2", "op transdetail");
        // Row 2 hands over its account, center, company, currency and business date; the detail
        // list uses each as a filter default, with the date as both ends of the range.
        assertTrue(out.contains("showForm list ifm_transdetail status=ADDNEW params={\"accountbank\":401,\"bank\":501,"
                + "\"bizdate\":\"2026-12-03\",\"company\":100,\"currency\":1}"), out);
        assertTrue(out.contains("filter company.name: default [\"100\"]"), out);
        assertTrue(out.contains("filter bank.name: default [\"501\"] items [501=SC East, 502=SC West]"), out);
        assertTrue(out.contains("filter accountbank.name: default [\"401\"] items [401=IN0001001, 402=IN0002002, 403=IN0003003]"), out);
        assertTrue(out.contains("filter bizdate: default [\"2026-12-03\",\"2026-12-03\"]"), out);
    }
}
