/*
 * Checks the inner detail operation from a receipt transfer bill form and from its list. It opens
 * the transaction detail list filtered by source bill type and the ids of the open or selected
 * bills. When none exist, it gives a tip instead.
 */
package kd.tmc.ifm.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;

class InnerDetailLookUpTest extends HostTestBase {
    @Test
    void innerDetailsOfTheBillOrOfTheSelectedBills() {
        // Bill 62 has no detail row, so selecting it alone ends in the tip, while 61 and 62
        // together still open the list with both ids in the filter.
        String out = run("data ifm_rectransbill [{\"id\":60},{\"id\":61},{\"id\":62}]",
                "data ifm_transdetail [{\"id\":1,\"sourcebilltype\":\"ifm_rectransbill\",\"sourcebillid\":60},"
                        + "{\"id\":2,\"sourcebilltype\":\"ifm_rectransbill\",\"sourcebillid\":61}]",
                "open ifm_rectransbill 60", "op innerdetail", "close", "close", "list ifm_rectransbill", "select 61,62",
                "op innerdetail", "close", "select 62", "op innerdetail");
        assertTrue(out.contains("showForm list ifm_transdetail status=ADDNEW params={} filters "
                + "[(sourcebilltype = \"ifm_rectransbill\" and sourcebillid in [60])]"), out);
        assertTrue(out.contains("filters [(sourcebilltype = \"ifm_rectransbill\" and sourcebillid in [61,62])]"), out);
        assertTrue(out.endsWith("op innerdetail: success [62]\ntip: 没有内部交易明细。\n"), out);
    }
}
