/*
 * Runs two conversion plugins from deal bills and reads the stored targets in creation order. The
 * contract conversion finds the loan application whose bill number matches the deal's lender
 * application number. For sync-draw deals it also copies that application's credit limit and a
 * term derived from the start and expire dates.
 */
package kd.tmc.ifm.formplugin.bizdeal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.ifm.HostTestBase;
import standin.Store;

class BizDealConvertPluginTest extends HostTestBase {
    @Test
    void contractFindsItsLoanApplicationAndSyncLimitAndTerm() {
        // Bill 45 matches LA-1, which has credit limit 71, and its dates lie a year and six months
        // apart, giving 1y6m. Bill 46 matches LA-2, which has no limit, and 47 names no existing
        // application.
        run("data cfm_loan_apply [{\"id\":70,\"billno\":\"LA-1\",\"creditlimit\":{\"id\":71}},{\"id\":72,\"billno\":\"LA-2\"}]",
                "data ifm_bizdealbill_fin [{\"id\":45,\"lenderapplyno\":\"LA-1\",\"issyncdraw\":true,"
                        + "\"startintdate\":\"2024-02-01\",\"expiredate\":\"2025-08-01\"},{\"id\":46,\"lenderapplyno\":\"LA-2\",\"issyncdraw\":true},"
                        + "{\"id\":47,\"lenderapplyno\":\"LA-9\"}]",
                "convert kd.tmc.ifm.formplugin.bizdeal.BizDeal2ContractConvertPlugin ifm_bizdealbill_fin 45,46,47 ifm_loancontractbill");
        List<DynamicObject> contracts = Store.find("ifm_loancontractbill");
        assertEquals(70L, contracts.get(0).getLong("loanapply_id"));
        assertEquals(71L, contracts.get(0).getLong("synccreditlimit_id"));
        assertEquals("1y6m", contracts.get(0).getString("syncterm"));
        assertEquals(72L, contracts.get(1).getLong("loanapply_id"));
        assertFalse(contracts.get(1).containsProperty("synccreditlimit_id"));
        assertFalse(contracts.get(2).containsProperty("loanapply_id"));
    }

    @Test
    void receiptBillIsAudited() {
        // The receipt target is stored with status C, although the source is in status A.
        run("data ifm_bizdealbill {\"id\":45,\"billstatus\":\"A\"}",
                "convert kd.tmc.ifm.formplugin.bizdeal.BizDeal2RecTransConvertPlugin ifm_bizdealbill 45 ifm_rectransbill");
        assertEquals("C", Store.find("ifm_rectransbill").get(0).getString("billstatus"));
    }
}
