/*
 * Exercises the bank interest-settlement batch edit form after the wizard fills it. Each row
 * copies the trial interest, days, dates and object, and gets a comment built from the object
 * name, batch date, currency and actual amount. Adding objects reopens the wizard with the batch's
 * currency, org, end date and existing ids, and appends what it returns. Deleting a row unsubmits
 * and deletes its interest bill first, and the last remaining row cannot be deleted.
 */
package kd.tmc.ifm.formplugin.bankint.settle;

import static kd.tmc.ifm.formplugin.bankint.BankIntFixture.IO1;
import static kd.tmc.ifm.formplugin.bankint.BankIntFixture.IO2;
import static kd.tmc.ifm.formplugin.bankint.BankIntFixture.IO3;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;
import kd.tmc.ifm.formplugin.bankint.BankIntFixture;
import standin.Store;

class BankIntBillBatchEditTest extends HostTestBase {
    @BeforeEach
    void seed() {
        BankIntFixture.seed();
    }

    @Test
    void rowsFromTheWizardAndTheClickedRowsDetail() {
        BankIntFixture.newBatch("ifm_intbill_batch_bank", "2024-03-31", IO1 + "," + IO2);
        // preloannum follows the selected entry row: it shows the name of row 0's object, then the
        // name of row 1's after the row switch.
        String out = run("show bizdate", "show entry", "show preloannum", "row entry 1", "show preloannum");
        assertTrue(out.contains("bizdate = \"2024-03-31\""), out);
        // IO1's row carries 73.88 for both trial and actual interest over 11 days, 03-21 to 03-31.
        assertTrue(out.contains("{\"interestamt\":\"73.88\",\"actualinstamt\":\"73.88\",\"intdays\":11,\"enddate\":\"2024-03-31\","
                + "\"intcomment\":\"6201CNY，2024-03-31收息CNY73.88\",\"intobject\":" + IO1 + ",\"company\":100,\"currency\":1,"
                + "\"startdate\":\"2024-03-21\",\"intdetail_tag\":"), out);
        assertTrue(out.contains("preloannum = \"6201CNY\"\npreloannum = \"6202CNY\""), out);
    }

    @Test
    void actualInterestRebuildsTheCommentWithTheBatchDate() {
        BankIntFixture.newBatch("ifm_intbill_batch_bank", "2024-03-31", IO1 + "," + IO2);
        // Setting actual interest to 20 on row 1 rewrites that row's comment from IO2's name and
        // the batch date, using the new amount.
        assertEquals("intcomment = \"6202CNY，2024-03-31收息CNY20\"", run("set actualinstamt 20 1", "show intcomment 1").trim());
    }

    @Test
    void addedObjectsAreAppendedFromTheWizardOpenedWithTheBatchsSettings() {
        BankIntFixture.newBatch("ifm_intbill_batch_bank", "2024-03-31", IO1);
        // IO3 is put on account 12 with a last settled date of 03-23. It therefore starts on 03-24
        // and has 4 days of 300000 at 0.35% / 360 = 11.67 before the balance turns negative on
        // 03-28.
        run("data ifm_bankacctintobject {'id':" + IO3 + ",'number':'IO-03','name':'6203CNY','biztype':'bankacct','enable':'1',"
                .replace('\'', '"') + "\"currency\":1,\"org\":100,\"intobject\":12,\"interestway\":\"single\",\"referrate\":61,"
                + "\"lastintdate\":\"2024-03-23\"}");
        // The launched wizard gets loanIds [IO1], the ids already in the batch, and initParams
        // taken from the batch, with its end date locked. op next then appends IO2 and IO3 after
        // IO1.
        String out = run("op addentryloans", "op next");
        assertTrue(out.contains("showForm ifm_naviacctbank_addnew status=ADDNEW params={\"entity\":\"ifm_intbill_batch_bank\","
                + "\"formid\":\"ifm_intbill_batch_bank\",\"initParams\":{\"currencys\":[\"1\"],\"endintdate\":\"2024-03-31\","
                + "\"orgs\":[\"100\"]},\"loanIds\":[" + IO1 + "]}"), out);
        assertTrue(out.contains("enable false: endintdate"), out);
        // every matching object not in the batch yet: 4 days of 300000 at 0.35% for the new one
        assertEquals(IO1 + "," + IO2 + "," + IO3, ids());
        assertEquals("11.67", amount(2));
    }

    /**
     * Joins the primary keys of the entry rows' interest objects with commas, in row order.
     */
    private static String ids() {
        StringBuilder s = new StringBuilder();
        standin.Host.current().getModel().getEntryEntity("entry").forEach(r -> s.append(s.length() == 0 ? "" : ",")
                .append(r.getDynamicObject("intobject").getPkValue()));
        return s.toString();
    }

    private static String amount(int row) {
        return standin.Host.current().getModel().getValue("interestamt", row).toString();
    }

    @Test
    void deletedRowsTakeTheirInterestBillsAndOneRowStays() {
        BankIntFixture.run("data ifm_currentintbill_bank {'id':701,'billstatus':'B'}",
                "data ifm_intbill_batch_bank {'id':903,'biztype':'currentint','bizdate':'2024-03-31','entry':[{'intobject':" + IO1
                        + ",'currency':1,'company':100,'intbillid':701,'intdetailnum':'CI1'},{'intobject':" + IO2 + ",'currency':1,'company':100}]}");
        // Row 0 of batch 903 links bill 701 and detail number CI1. Linking the number opens the
        // bill for edit, and linking the amount opens the detail view with a null detail. The
        // first delete unsubmits and deletes 701 before removing the row and saving 903; the
        // second delete, on the one row left, is refused with a tip.
        String out = run("open ifm_intbill_batch_bank 903", "show intnum", "link intdetailnum 0", "link interestamt 0",
                "row entry 0", "op deleteentryloans", "op deleteentryloans");
        assertTrue(out.contains("intnum = \"CI1\""), out);
        assertTrue(out.contains("showForm ifm_currentintbill_bank status=EDIT pk=701 params={}"), out);
        assertTrue(out.contains("showForm ifm_intbill_detail status=VIEW params={\"currency\":1,\"intdetail\":null}"), out);
        assertTrue(out.contains("op unsubmit: success [701] {WF=TRUE}\nop delete: success [701] {WF=TRUE}\n"
                + "op deleteentryloans: success [903]\nop save: success [903]\ntip: 至少有一条分录\nop deleteentryloans: cancelled"), out);
        assertNull(Store.load("ifm_currentintbill_bank", 701L));
        assertEquals(IO2, ids());
        // The saved batch keeps only IO2's row.
        assertEquals(1, Store.load("ifm_intbill_batch_bank", 903L).getDynamicObjectCollection("entry").size());
        // rows of the accrual batch take their accrual bills
        BankIntFixture.run("data ifm_preintbill_bank {'id':702,'billstatus':'B'}", "data ifm_intbill_batch_bank {'id':904,'biztype':"
                + "'preint','entry':[{'intobject':" + IO1 + ",'currency':1,'company':100,'intbillid':702},{'intobject':" + IO2 + "}]}");
        // On an accrual batch, deleting a row removes its accrual bill 702 rather than a
        // current-interest bill.
        run("open ifm_accrual_batch_bank 904", "row entry 0", "op deleteentryloans");
        assertNull(Store.load("ifm_preintbill_bank", 702L));
    }
}
