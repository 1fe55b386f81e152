/*
 * Covers the current interest bill list and its batch list. The settle center filter defaults to
 * the org's center. The inner detail operation opens transaction details either of the chosen
 * bills or, for a batch, of the interest bills its entries point to. Seed data is the interest
 * bill fixture plus two bills of center 7, two batches and one detail row for bill 62.
 */
package kd.tmc.ifm.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;
import kd.tmc.ifm.formplugin.interest.IntBillFixture;

class SettleCenterFilterListTest extends HostTestBase {
    @BeforeEach
    void seed() {
        run(IntBillFixture.SEED);
        // Batch 60 points to bill 62, which has a detail row, and to id 0; batch 63 has one empty
        // entry and reaches no bill, so the test expects a batch-level tip followed by the plain
        // tip.
        run("data ifm_currentintbill [{'id':61,'settlecenter':7},{'id':62,'settlecenter':7}]",
                "data ifm_intbill_batch_current [{'id':60,'entry':[{'intbillid':62},{'intbillid':0}]},{'id':63,'entry':[{}]}]",
                "data ifm_transdetail [{'id':95,'sourcebilltype':'ifm_currentintbill','sourcebillid':62}]");
    }

    @Test
    void settleCenterFilterDefaultsToTheOrgsCenterAndOffersPermittedOnes() {
        String out = run("list ifm_currentintbill", "f7 settlecenter.name");
        assertTrue(out.startsWith("filter settlecenter.name: default [\"7\"]"), out);
        assertTrue(out.contains("f7 settlecenter.name: [id in [7]] -> bd_finorginfo [7]"), out);
    }

    @Test
    void innerDetailsOfBillsAndOfBatchesThroughTheirInterestBills() {
        // Bill 61 has no detail row and ends in the tip; bill 62 opens the detail list filtered on
        // its id.
        String out = run("list ifm_currentintbill", "select 61", "op innerdetail", "select 62", "op innerdetail");
        assertTrue(out.contains("op innerdetail: success [61]\ntip: 没有内部交易明细。\n"), out);
        assertTrue(out.contains("showForm list ifm_transdetail status=ADDNEW params={} filters "
                + "[(sourcebilltype = \"ifm_currentintbill\" and sourcebillid in [62])]"), out);
        out = run("list ifm_intbill_batch_current", "select 60", "op innerdetail",
                "list ifm_intbill_batch_current", "select 63", "op innerdetail");
        assertTrue(out.contains("showForm list ifm_transdetail status=ADDNEW params={} filters "
                + "[(sourcebilltype = \"ifm_currentintbill\" and sourcebillid in [62])]"), out);
        assertTrue(out.endsWith("op innerdetail: success [63]\ntip: 所选单据没有内部交易明细。\ntip: 没有内部交易明细。\n"), out);
    }
}
