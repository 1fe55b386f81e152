/*
 * Checks how the deal form and list limit settle centers to those the user may use. On the form,
 * picking a center sets the creditor type, creditor, creditor text and creditor org; clearing it
 * removes the creditor and text but keeps the org. On the list, only settle-center documents of
 * permitted centers appear. A lender-nature filter is dropped, and a chosen center replaces the
 * list's own restriction. Inner details open the transaction details sourced from the selected
 * bills.
 */
package kd.tmc.ifm.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.ifm.HostTestBase;
import kd.tmc.ifm.InnerLoanSeed;
import standin.Host;

class BankCebterFilterTest extends HostTestBase {
    @BeforeEach
    void seed() {
        run(InnerLoanSeed.BASE);
        // Bills 47 and 48 have centers 10 and 11, and 49 has an org creditor; only 47 has a
        // transaction detail.
        run("data ifm_bizdealbill [{\"id\":47,\"creditortype\":\"settlecenter\",\"settlecenter\":10},"
                        + "{\"id\":48,\"creditortype\":\"settlecenter\",\"settlecenter\":11},{\"id\":49,\"creditortype\":\"org\"}]",
                "data ifm_transdetail {\"id\":31,\"sourcebilltype\":\"ifm_bizdealbill\",\"sourcebillid\":47}");
    }

    @Test
    void settleCenterBecomesTheCreditorAndItsPickerIsLimited() {
        // The picker offers only center 10, the one the current user may use.
        String out = run("open ifm_bizdealbill {\"entity\":\"ifm_bizdealbill\"}", "f7 settlecenter", "set settlecenter 10");
        assertTrue(out.contains("f7 settlecenter: [id in [10]] -> bd_finorginfo [10]"), out);
        DynamicObject bill = Host.current().getModel().getDataEntity();
        assertEquals("settlecenter", bill.getString("creditortype"));
        assertEquals(10L, bill.getLong("creditor"));
        assertEquals("Center One", bill.getString("textcreditor"));
        assertEquals(100L, bill.getLong("creditorg"));
        // Clearing the center removes the creditor and its text but leaves creditorg at 100.
        run("set settlecenter null");
        assertNull(bill.get("creditor"));
        assertNull(bill.get("textcreditor"));
        assertEquals(100L, bill.getLong("creditorg"));
    }

    @Test
    void listShowsPermittedSettleCenterDocumentsAndTheirDetails() {
        // Only 47 is listed: 48's center 11 is outside the permitted [10], and 49 is not a
        // settle-center document.
        String out = run("list ifm_bizdealbill", "f7 settlecenter.name", "select 47", "op innerdetail");
        assertTrue(out.contains("list ifm_bizdealbill rows [47] filters [(creditortype = \"settlecenter\" and settlecenter.id in [10])]"), out);
        assertTrue(out.contains("filter settlecenter.name: filters [id in [10]] -> bd_finorginfo [10]"), out);
        assertTrue(out.contains("f7 settlecenter.name: [id in [10]] -> bd_finorginfo [10]"), out);
        assertTrue(out.contains("showForm list ifm_transdetail status=ADDNEW params={} filters "
                + "[(sourcebilltype = \"ifm_bizdealbill\" and sourcebillid in [47])]"), out);
        // a lender-nature choice is dropped; a settle center the user chose replaces the list's own restriction
        out = run("list ifm_bizdealbill", "filter lendernature 1", "filter lendernature", "filter settlecenter.name 10");
        assertFalse(out.contains("lendernature in"), out);
        assertTrue(out.endsWith("list ifm_bizdealbill rows [47] filters [settlecenter.id in [10]]\n"), out);
        // Bill 48 has no transaction details, so inner detail succeeds and then gives a tip.
        out = run("open ifm_bizdealbill 48 {\"entity\":\"ifm_bizdealbill\"}", "op innerdetail");
        assertTrue(out.endsWith("op innerdetail: success [48]\ntip: 没有内部交易明细。\n"), out);
        // a user granted no settle center sees no document
        out = run("user 2 org 100", "list ifm_bizdealbill");
        // User 2 at org 100 is granted no center, so the id set is empty and no row matches.
        assertTrue(out.endsWith("rows [] filters [(creditortype = \"settlecenter\" and settlecenter.id in [])]\n"), out);
    }
}
