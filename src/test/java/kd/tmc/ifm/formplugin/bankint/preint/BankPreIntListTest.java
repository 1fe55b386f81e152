/*
 * Checks the bank accrual-bill list. Bill 801 has status B and belongs to batch 904, which is in
 * status A; it is filtered out, while 802 and 803 stay. Red write-off is cancelled because no row
 * is selected yet. Undoing the write-off on the selected 802 succeeds, then refreshes and relists.
 */
package kd.tmc.ifm.formplugin.bankint.preint;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;

class BankPreIntListTest extends HostTestBase {
    @Test
    void billsOfOpenBatchesAreHiddenAndWriteOffNeedsASelection() {
        run("data ifm_preintbill_bank [{\"id\":801,\"billstatus\":\"B\"},{\"id\":802,\"billstatus\":\"B\"},{\"id\":803,\"billstatus\":\"C\"}]",
                "data ifm_accrual_batch_bank [{\"id\":904,\"biztype\":\"preint\",\"billstatus\":\"A\",\"entry\":[{\"intbillid\":801},{\"intbillid\":803}]},"
                        + "{\"id\":905,\"biztype\":\"preint\",\"billstatus\":\"C\",\"entry\":[{\"intbillid\":802}]}]");
        String out = run("list ifm_preintbill_bank", "op redwriteoff", "select 802", "op unredwriteoff");
        assertTrue(out.startsWith("list ifm_preintbill_bank rows [802, 803] filters [id not in [801]]\nop redwriteoff: cancelled\n"
                + "op unredwriteoff: success [802]\nop refresh: success [802]\nlist ifm_preintbill_bank rows [802, 803]"), out);
    }
}
