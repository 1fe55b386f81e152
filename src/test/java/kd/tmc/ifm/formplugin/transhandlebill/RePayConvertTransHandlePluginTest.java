package kd.tmc.ifm.formplugin.transhandlebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.ifm.HostTestBase;
import standin.Store;

class RePayConvertTransHandlePluginTest extends HostTestBase {
    @Test
    void combinedInterestOfTheLoanRowsRaisesTheActualPaymentAmount() {
        run("data cfm_repaymentbill [{\"id\":70,\"amount\":1000,\"loans\":[{\"e_combineinst\":true,\"e_actintamt\":20},"
                        + "{\"e_combineinst\":true,\"e_actintamt\":30.5},{\"e_combineinst\":false,\"e_actintamt\":99}]},"
                        + "{\"id\":71,\"amount\":800,\"actpayamt\":700,\"loans\":[{\"e_combineinst\":false,\"e_actintamt\":10}]}]",
                "convert kd.tmc.ifm.formplugin.transhandlebill.RePayConvertTransHandlePlugin cfm_repaymentbill 70,71 ifm_transhandlebill");
        DynamicObject t70 = Store.find("ifm_transhandlebill", new QFilter("sourcebillid", "=", 70L)).get(0);
        DynamicObject t71 = Store.find("ifm_transhandlebill", new QFilter("sourcebillid", "=", 71L)).get(0);
        assertEquals(new BigDecimal("1050.5"), t70.getBigDecimal("actpayamt"));
        assertEquals(new BigDecimal("700"), t71.getBigDecimal("actpayamt"), "no combined interest: the mapped amount stays");
    }
}
