/*
 * Tests the inner account acceptance bill through script commands: a close bill's check panel, the
 * change-field combo built from configuration, and back and submit on the form and the list.
 * Results are checked in the log and in the stored bills. Seeded bill 80 closes account 30 through
 * close bill 41; bills 81 and 82 are an open bill and a change bill.
 */
package kd.tmc.ifm.formplugin.accountacceptance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;
import kd.tmc.ifm.formplugin.inneracct.InnerAcctFixture;
import standin.Store;

class InnerAccountAcceptanceTest extends HostTestBase {
    /**
     * Icon expected beside each check item that still needs attention.
     */
    private static final String WARN = "/icons/pc/state/warning34_34.png";

    @BeforeEach
    void seed() {
        InnerAcctFixture.run("data bos_org {'id':200,'name':'Company A'}",
                "data bd_currency [{'id':1,'sign':'¥','amtprecision':2},{'id':2,'sign':'$','amtprecision':2}]",
                "data am_accountbank {'id':30,'bankaccountnumber':'IA-1','company':200,'currency':[1,2]}",
                "data am_acctclosebill {'id':41,'accountbank':30}",
                "data ifm_accountacceptancebill [{'id':80,'businesstype':'close','sourceid':41,'businessstatus':'A','billstatus':'C'},"
                        + "{'id':81,'businesstype':'open','businessstatus':'A'},{'id':82,'businesstype':'change','businessstatus':'A'}]");
    }

    @Test
    void closeCheckPanelWarnsOfOpenBillsBalancesAndUncheckedJournal() {
        // Only receipt 60, in status C, should be counted: the panel expects one receipt and no
        // payment, while 61 and 62 are in status D.
        InnerAcctFixture.run("data cas_recbill [{'id':60,'accountbank':30,'billstatus':'C'},{'id':61,'accountbank':30,'billstatus':'D'}]",
                "data cas_paybill {'id':62,'accountbank':30,'billstatus':'D'}",
                "data cas_bankjournal [{'id':70,'company':200,'accountbank':30,'currency':1,'debitamount':1500.5,'creditamount':200,'ischeck':true},"
                        + "{'id':71,'company':200,'accountbank':30,'currency':2,'debitamount':10,'creditamount':10}]");
        String out = run("open ifm_accountacceptancebill 80");
        // The yuan balance 1,300.50 is journal 70's debit 1500.5 less its credit 200; journal 71
        // is in dollars and nets to zero, and the unreached label reads 有 while 71 is unchecked.
        assertTrue(out.contains("image recbillimg: " + WARN + "\nlabel recbill: 1张\nlabel paybill: 0张\nlabel agentpaybill: 0张\n"
                + "image daybillimg: " + WARN + "\nlabel casmount: ¥1,300.50\nimage unreachimg: " + WARN
                + "\nlabel unreachmount: 有"), out);
        // Rewriting both journals as checked without amounts, and receipt 60 as status D, should
        // clear every warning.
        InnerAcctFixture.run("data cas_bankjournal [{'id':70,'company':200,'accountbank':30,'currency':1,'ischeck':true},"
                + "{'id':71,'company':200,'accountbank':30,'currency':2,'ischeck':true}]", "data cas_recbill {'id':60,'billstatus':'D'}");
        String clear = run("open ifm_accountacceptancebill 80");
        assertTrue(clear.contains("label recbill: 0张\nlabel paybill: 0张\nlabel agentpaybill: 0张\nlabel casmount: 0\n"
                + "label unreachmount: 无"), clear);
        // Open bill 81 shows no check-panel labels.
        assertFalse(run("open ifm_accountacceptancebill 81").contains("label"));
    }

    @Test
    void changeFieldComboOffersTheConfiguredAccountFields() {
        assertTrue(run("open ifm_accountacceptancebill 81").contains("comboitems e_changefield: []"));
        InnerAcctFixture.run("data am_changeapply_config {'id':1,'showfields':'bankaccountnumber,currency,closedate,acctname,,nofield'}");
        String out = run("open ifm_accountacceptancebill 81");
        // Of the configured names only currency and acctname become items; the blank entry,
        // nofield, bankaccountnumber and closedate drop out.
        assertTrue(out.contains("comboitems e_changefield: [currency=币别, acctname=账户户名]"), out);
    }

    @Test
    void backFromTheBillStoresTheReasonAndRefreshes() {
        // preback opens the ifm_payacceptance_back dialog. Closing it with a reason runs back with
        // strict validation and then refresh, and the later unaudit refreshes too.
        String out = run("open ifm_accountacceptancebill 80", "op preback", "close {\"reason\":\"missing papers\"}", "op unaudit");
        assertTrue(out.contains("showForm ifm_payacceptance_back"), out);
        assertTrue(out.contains("op back: success [80] {strictvalidation=true}\nop refresh: success [80]"), out);
        assertTrue(out.contains("success: 退单成功。\nop unaudit: success [80]\nop refresh: success [80]"), out);
        assertEquals("missing papers", Store.load("ifm_accountacceptancebill", 80L).getString("backreason"));
    }

    @Test
    void listBacksEverySelectedBillAndSubmitsAfterItsCheck() {
        // The list's default filter shows business status A only, so backing 81 and 82 takes them
        // off it; presubmit then submits both.
        String out = run("list ifm_accountacceptancebill", "select 81,82", "op preback", "close {\"reason\":\"wrong company\"}",
                "op presubmit");
        assertTrue(out.contains("filter businessstatus: default [\"A\"]"), out);
        assertTrue(out.contains("list ifm_accountacceptancebill rows [80, 81, 82] filters [businessstatus in [\"A\"]]"), out);
        assertTrue(out.endsWith("list ifm_accountacceptancebill rows [80] filters [businessstatus in [\"A\"]]\n"), out); // the backed ones leave
        assertTrue(out.contains("op back: success [81, 82] {strictvalidation=true}"), out);
        assertTrue(out.contains("success: 退单成功。"), out);
        assertTrue(out.contains("op presubmit: success [81, 82]\nop submit: success [81, 82]"), out);
        // Back leaves bill 82 in business status B with the typed reason.
        assertEquals("B", Store.load("ifm_accountacceptancebill", 82L).getString("businessstatus"));
        assertEquals("wrong company", Store.load("ifm_accountacceptancebill", 82L).getString("backreason"));
        // When back is forced to fail it reports no ids, and an error tip replaces the success
        // one.
        out = run("select 80", "op preback", "fail back", "close {\"reason\":\"late\"}");
        assertTrue(out.contains("op back: failed [] {strictvalidation=true}") && out.endsWith("error: 退单失败。\n"), out);
    }
}
