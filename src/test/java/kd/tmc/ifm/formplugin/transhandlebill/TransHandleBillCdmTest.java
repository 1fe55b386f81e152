package kd.tmc.ifm.formplugin.transhandlebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;

class TransHandleBillCdmTest extends HostTestBase {
    private static final String NOT_READY = "tip: 只有已审核、等待支付的代理付款单据才能下推票据。";
    private static final String NOT_DRAFT = "tip: 只有结算方式为银行承兑汇票或商业承兑汇票的单据才能下推票据。";

    @BeforeEach
    void seed() {
        run("data bd_settlementtype [{\"id\":40,\"settlementtype\":\"2\"},{\"id\":41,\"settlementtype\":\"5\"}]",
                "data ifm_transhandlebill [{\"id\":53,\"billstatus\":\"C\",\"paidstatus\":\"waiting\",\"transtype\":\"agentpay\",\"settletype\":41},"
                        + "{\"id\":54,\"billstatus\":\"C\",\"paidstatus\":\"waiting\",\"transtype\":\"agentpay\",\"settletype\":40},"
                        + "{\"id\":55,\"billstatus\":\"A\",\"paidstatus\":\"waiting\",\"transtype\":\"agentpay\",\"settletype\":40},"
                        + "{\"id\":56,\"billstatus\":\"C\",\"paidstatus\":\"refused\",\"transtype\":\"agentpay\",\"settletype\":40},"
                        + "{\"id\":57,\"billstatus\":\"C\",\"paidstatus\":\"waiting\",\"transtype\":\"linkagepay\",\"settletype\":40}]");
    }

    @Test
    void listPushesOnlyAnAuditedWaitingAgentPaymentSettledByADraft() {
        String out = run("list ifm_transhandlebill", "select 54", "op pushcdm");
        assertTrue(out.contains("op pushcdm: success [54]"), out);
        for (String id : new String[]{"55", "56", "57"}) {
            out = run("select " + id, "op pushcdm");
            assertEquals(NOT_READY + "\nop pushcdm: cancelled\n", out, id);
        }
        out = run("select 53", "op pushcdm", "select 53,54", "op pushcdm");
        assertEquals(NOT_DRAFT + "\nop pushcdm: cancelled\nop pushcdm: cancelled\n", out, "no single selection: silent");
    }

    @Test
    void editorChecksTheStoredBillAndAnUnsavedOne() {
        String out = run("open ifm_transhandlebill 53", "op pushcdm", "open ifm_transhandlebill 54", "op pushcdm",
                "open ifm_transhandlebill", "op pushcdm");
        assertTrue(out.contains(NOT_DRAFT + "\nop pushcdm: cancelled"), out);
        assertTrue(out.contains("op pushcdm: success [54]"), out);
        assertTrue(out.endsWith(NOT_READY + "\nop pushcdm: cancelled\n"), out);
    }
}
