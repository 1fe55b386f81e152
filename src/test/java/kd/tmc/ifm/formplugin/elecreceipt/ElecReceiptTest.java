/*
 * Tests the receipt-preview operations and the account filter of the electronic receipt forms,
 * driven by scripted commands through run. Each test then searches the returned transcript. The
 * seed links receipts to business bills through sourcebillid: inner receipts R1 and R2 point at
 * bills 50 and 51, bank receipt B1 at bill 50, and the one transaction detail at bill 51. Bill 52
 * gets nothing, which covers the empty case. Previews are recognised by the showForm line of the
 * preview form, whose params list the receipt numbers.
 */
package kd.tmc.ifm.formplugin.elecreceipt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;

class ElecReceiptTest extends HostTestBase {
    /**
     * Tests append the expected JSON params to this prefix, so one constant covers both list and
     * editor previews.
     */
    private static final String PREVIEW = "showForm ifm_elecreceipt_preview status=ADDNEW params=";

    @BeforeEach
    void seed() {
        // Accounts 5 and 7 are inner ("I") and 6 is a bank account ("B"). 5 and 6 belong to
        // company 100, 7 to company 200, which the permission test relies on.
        run("data bd_accountbanks [{\"id\":5,\"bankaccountnumber\":\"IN-1\",\"acctclassify\":\"I\",\"company\":100},"
                        + "{\"id\":6,\"bankaccountnumber\":\"BK-2\",\"acctclassify\":\"B\",\"company\":100},"
                        + "{\"id\":7,\"bankaccountnumber\":\"IN-3\",\"acctclassify\":\"I\",\"company\":200}]",
                "data ifm_transhandlebill [{\"id\":50},{\"id\":51},{\"id\":52}]",
                "data ifm_elecreceipt [{\"id\":10,\"receiptno\":\"R1\",\"sourcebillid\":50},"
                        + "{\"id\":11,\"receiptno\":\"R2\",\"sourcebillid\":51}]",
                "data bei_elecreceipt {\"id\":20,\"receiptno\":\"B1\",\"sourcebilltype\":\"ifm_transhandlebill\",\"sourcebillid\":50}",
                "data ifm_transdetail {\"id\":30,\"sourcebilltype\":\"ifm_transhandlebill\",\"sourcebillid\":51}");
    }

    @Test
    void listPreviewsSelectedReceiptsAndCurrentRow() {
        // The first preview takes every selected row, R1 and R2. After close, selecting only row
        // 11 narrows receiptinner to R2.
        String out = run("list ifm_elecreceipt", "select 10,11", "op elecprintpreview", "close",
                "select 11", "op receiptinner");
        assertTrue(out.contains(PREVIEW + "{\"receiptnos\":[\"R1\",\"R2\"]}"), out);
        assertTrue(out.contains(PREVIEW + "{\"receiptnos\":[\"R2\"]}"), out);
    }

    @Test
    void editorPreviewsItsReceipt() {
        String out = run("open ifm_elecreceipt 11", "op receiptinner");
        assertTrue(out.contains(PREVIEW + "{\"receiptnos\":[\"R2\"]}"), out);
    }

    @Test
    void accountFilterOffersInnerAccountsOfPermittedOrgsOnly() {
        // With no permission row the picker filter is 1!=1, so it offers nothing and the filter's
        // default and items stay empty.
        String none = run("list ifm_elecreceipt", "f7 accountbank");
        assertTrue(none.contains("filter accountbank.bankaccountnumber: default [] items []"), none);
        assertTrue(none.contains("f7 accountbank: [1!=1] -> bd_accountbanks []"), none);
        // With org 100 permitted, only account 5 qualifies. 6 is in org 100 but classified "B",
        // and 7 is inner but of company 200.
        String out = run("data perm_userperm {\"user\":1,\"org\":100,\"permitem\":\"47150e89000000ac\"}",
                "list ifm_elecreceipt", "f7 accountbank");
        assertTrue(out.contains("items [5=IN-1]"), out);
        assertTrue(out.contains("-> bd_accountbanks [5]"), out);
    }

    @Test
    void businessBillListOpensReceiptsBankReceiptsAndDetails() {
        // Inner receipts are found through ifm_elecreceipt.sourcebillid (R1, R2). Bank receipts
        // come only from the bei_elecreceipt row for bill 50 (B1). The detail list is filtered on
        // source bill type plus the selected ids.
        String out = run("list ifm_transhandlebill", "select 50,51", "op receiptinner", "close",
                "op receiptbank", "close", "op innerdetail");
        assertTrue(out.contains(PREVIEW + "{\"receiptnos\":[\"R1\",\"R2\"]}"), out);
        assertTrue(out.contains(PREVIEW + "{\"receiptnos\":[\"B1\"]}"), out);
        assertTrue(out.contains("showForm list ifm_transdetail status=ADDNEW params={} filters "
                + "[(sourcebilltype = \"ifm_transhandlebill\" and sourcebillid in [50,51])]"), out);
    }

    @Test
    void billsWithoutReceiptsOrDetailsGetATipAndNoViewer() {
        // Bill 52 has no receipt of either kind and no detail, so the no-receipt tip and the
        // no-detail tip appear and no form opens.
        String out = run("list ifm_transhandlebill", "select 52", "op receiptinner", "op receiptbank", "op innerdetail");
        assertTrue(out.contains("tip: 没有电子回单。"), out);
        assertTrue(out.contains("tip: 没有内部交易明细。"), out);
        assertFalse(out.contains("showForm"), out);
    }

    @Test
    void businessBillEditorOpensItsOwnReceiptsAndNothingOnFailure() {
        // Bill 50 has bank receipt B1, but the only transaction detail points at bill 51, so
        // innerdetail ends in the no-detail tip.
        String out = run("open ifm_transhandlebill 50", "op receiptbank", "close", "op innerdetail");
        assertTrue(out.contains(PREVIEW + "{\"receiptnos\":[\"B1\"]}"), out);
        assertTrue(out.contains("tip: 没有内部交易明细。"), out);
    }
}
