/*
 * Tests the deduction bill's center and inner account logic over the deduction fixture. A new bill
 * takes the center in use. Account pickers need a center and filter its inner accounts by
 * direction, company, currency and ids already used. Field changes fill or clear dependent values
 * and row balances, and pay amounts total into the receive amount. A stored bill shows balances
 * and opens its inner details.
 */
package kd.tmc.ifm.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;

class DeductionEditTest extends HostTestBase {
    @BeforeEach
    void seed() {
        run(DeductionFixture.SEED);
    }

    @Test
    void accountPickersAskForTheCenterFirst() {
        // Org 201 owns no center, so the center stays empty and both account pickers are cancelled
        // with tips, the pay account tip also asking for the receive account.
        String out = run("user 1 org 201", "open ifm_deduction", "f7 receiveaccount", "f7 payaccount", "show center");
        assertTrue(out.contains("tip: 请先选择“结算中心“。\ntip: 请先选择“结算中心“。请先选择“收款账号“。"), out);
        assertTrue(out.contains("f7 receiveaccount: cancelled\nf7 payaccount: cancelled"), out);
        assertTrue(out.contains("center = null"), out);
    }

    @Test
    void newBillTakesTheCenterInUseAndAgentDeductionNeedsCompanyAndAccount() {
        // The new bill requires receive company and account, and the center picker offers only
        // type 1 centers owned by org 100.
        String out = run("open ifm_deduction", "show center", "show scorg", "f7 center");
        assertTrue(out.contains("mustinput true: receivecompany\nmustinput true: receiveaccount"), out);
        assertTrue(out.contains("center = {") && out.contains("\"id\":10}"), out);
        assertTrue(out.contains("scorg = {") && out.contains("\"id\":100"), out);
        assertTrue(out.contains("f7 center: [(finorgtype.type = \"1\" and org in [100])] -> bd_finorginfo [10, 20]"), out);
    }

    @Test
    void pickersOfferTheCenterAccountsByDirectionCompanyAndCurrency() {
        // Company 100 owns only account 303 in the center; for the second pay row the filter keeps
        // currency 1, drops in-only accounts and excludes 301 used in row 0 and 303 as receive
        // account, which leaves 302.
        String out = run("open ifm_deduction", "set receivecompany 100", "f7 receiveaccount", "set receiveaccount 303",
                "f7 receivecurrency", "addrow entryentity", "addrow entryentity", "set payaccount 301 0", "f7 payaccount 1");
        assertTrue(out.contains("-> bd_accountbanks [303]"), out);
        assertTrue(out.contains("f7 receivecurrency: [id in [1]]"), out);
        assertTrue(out.contains("currency.fbasedataid.id = 1) and accttype != \"in\") and id not in [301,303])] -> bd_accountbanks [302]"), out);
    }

    @Test
    void changesFillAndClearWhatDependsOnThem() {
        run("open ifm_deduction", "set receivecompany 100");
        // Receive account 303 fixes the receive currency to its only currency CNY and supplies its
        // number as payee bank number; pay account 302 fills the row's currency, company 202 and
        // balance 800.
        String out = run("show payee", "show payeename", "set receiveaccount 303", "show receivecurrency", "show payeebanknum",
                "addrow entryentity", "set payaccount 302 0", "show entryentity");
        assertTrue(out.contains("payee = 100\npayeename = \"Settle Org\""), out);
        assertTrue(out.contains("enable false: receivecurrency") && out.contains("receivecurrency = {\"number\":\"CNY\""), out);
        assertTrue(out.contains("payeebanknum = \"IN-S\""), out);
        assertTrue(out.contains("\"payaccount\":302,\"paycurrency\":1,\"paycompany\":202,\"curbalance\":\"800\""), out);
        // Changing the center clears the receive account and empties the row's account, currency
        // and company.
        out = run("set center 20", "show receiveaccount", "set deductiontype deduction", "show receivecurrency",
                "set receivecurrency 2", "show entryentity");
        assertTrue(out.contains("receiveaccount = null"), out);
        assertTrue(out.contains("receivecurrency = {\"number\":\"CNY\""), out);
        assertTrue(out.contains("\"payaccount\":null,\"paycurrency\":null,\"paycompany\":null"), out);
    }

    @Test
    void rowsTotalAndTakeTheMemoWhenBackFillIsOn() {
        // Rows of 100 and 50.5 total 150.5; with back fill on, the memo is copied into every row,
        // including one added without an amount, and deleting row 1 leaves 100.
        String out = run("open ifm_deduction", "addrow entryentity", "addrow entryentity", "set payamount 100 0",
                "set payamount 50.5 1", "show receiveamount", "set isbackfill true", "addrow entryentity",
                "set comment June", "show entryentity", "delrow entryentity 1", "show receiveamount");
        assertTrue(out.contains("receiveamount = \"150.5\""), out);
        assertTrue(out.contains("[{\"transfercomment\":\"June\",\"payamount\":\"100\"},{\"transfercomment\":\"June\",\"payamount\":\"50.5\"},"
                + "{\"transfercomment\":\"June\"}]"), out);
        assertTrue(out.contains("receiveamount = \"100\""), out);
    }

    @Test
    void storedBillShowsRowBalancesOnOpenAndAfterAuditAndOpensItsDetails() {
        run("data ifm_deduction {'id':900,'deductiontype':'deduction','center':10,'scorg':100,"
                + "'entryentity':[{'payaccount':301,'paycurrency':1},{'payaccount':302,'paycurrency':1}]}",
                "data ifm_transdetail {'id':950,'sourcebilltype':'ifm_deduction','sourcebillid':900}");
        // On open the rows show 5000 and 800 from the fixture balances; a balance of 4900 for
        // account 301 added before audit shows after it, so the rows are read again after audit.
        String out = run("open ifm_deduction 900", "show entryentity",
                "data ifm_accountbalance {'accountbank':{'id':301},'currency':1,'bizdate':'2024-05-03','amount':4900}",
                "op audit", "show entryentity", "op innerdetail");
        assertTrue(out.contains("\"curbalance\":\"5000\"") && out.contains("\"curbalance\":\"800\""), out);
        assertTrue(out.contains("\"curbalance\":\"4900\""), out);
        assertTrue(out.contains("showForm list ifm_transdetail status=ADDNEW params={} filters [(sourcebilltype = \"ifm_deduction\" and sourcebillid in [900])]"), out);
    }
}
