/*
 * Drives the bank-interest batch lists through the Host script runner and checks the printed
 * transcript. Each list shows only batches of its own business type. The new operation opens the
 * add-new wizard and then the batch form. The track operations open the linked bill or object
 * lists, filtered by the ids stored in the selected batch's entry rows.
 */
package kd.tmc.ifm.formplugin.bankint;

import static kd.tmc.ifm.formplugin.bankint.BankIntFixture.IO1;
import static kd.tmc.ifm.formplugin.bankint.BankIntFixture.IO2;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;
import standin.Host;

class BankIntEListTest extends HostTestBase {
    @BeforeEach
    void seed() {
        BankIntFixture.seed();
        // Batch 902 is current-interest with a zero bill id, and 903 is accrual with bills 801 and
        // 802. So each list has one row and each track-down filter has a known id set.
        BankIntFixture.run("data ifm_intbill_batch_bank [{'id':902,'biztype':'currentint','entry':[{'intobject':" + IO2 + ",'intbillid':0}]},"
                + "{'id':903,'biztype':'preint','billstatus':'C','entry':[{'intobject':" + IO1 + ",'intbillid':801},{'intobject':" + IO2 + ",'intbillid':802}]}]");
    }

    @Test
    void newOpensTheWizardAndItsResultAsANewBatch() {
        String out = run("list ifm_accrual_batch_bank", "op new", "set endintdate 2024-03-25", "set intobject [" + IO1 + "]", "op next");
        assertTrue(out.startsWith("list ifm_accrual_batch_bank rows [903] filters [biztype = \"preint\"]\n"
                + "showForm ifm_navigate_bank_addnew status=ADDNEW params={}"), out);
        assertTrue(out.contains("showForm ifm_accrual_batch_bank status=ADDNEW params={\"navparam\":{\"biztype\":\"preint\","), out);
        assertEquals("ifm_accrual_batch_bank", Host.current().getEntityId());
        // 27.22 is IO1 accrued to 2024-03-25: 4 days of 500000 at 0.35% / 360 (19.44) plus one day
        // of 800000 (7.78).
        assertEquals("27.22", Host.current().getModel().getValue("interestamt", 0).toString());
    }

    @Test
    void rowsTrackUpToTheirObjectsAndDownToTheirBills() {
        // The close returns from the bill list to batch 903, so track-up runs on it and lists its
        // two interest objects.
        String out = run("list ifm_intbill_batch_bank", "select 902", "op trackdown", "list ifm_accrual_batch_bank",
                "select 903", "op trackdown", "close", "op trackup");
        assertTrue(out.contains("list ifm_intbill_batch_bank rows [902] filters [biztype = \"currentint\"]"), out);
        assertTrue(out.contains("showForm list ifm_currentintbill_bank status=ADDNEW params={} filters [id in [0]]"), out);
        assertTrue(out.contains("showForm list ifm_preintbill_bank status=ADDNEW params={} filters [id in [801,802]]"), out);
        assertTrue(out.contains("showForm list ifm_bankacctintobject status=ADDNEW params={} filters [id in [" + IO1 + "," + IO2 + "]]"), out);
    }
}
