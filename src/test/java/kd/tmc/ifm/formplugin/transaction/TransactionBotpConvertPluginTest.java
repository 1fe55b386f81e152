package kd.tmc.ifm.formplugin.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;
import standin.Store;

class TransactionBotpConvertPluginTest extends HostTestBase {
    @Test
    void everyTargetBillIsPaid() {
        run("data ifm_transhandlebill [{\"id\":50,\"billstatus\":\"C\"},{\"id\":51,\"billstatus\":\"A\"}]",
                "convert kd.tmc.ifm.formplugin.transaction.TransactionBotpConvertPlugin ifm_transhandlebill 50,51 ifm_transdetail");
        assertEquals(2, Store.find("ifm_transdetail").size());
        Store.find("ifm_transdetail").forEach(o -> assertEquals("D", o.getString("billstatus")));
    }
}
