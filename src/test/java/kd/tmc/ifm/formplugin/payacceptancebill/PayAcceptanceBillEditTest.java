package kd.tmc.ifm.formplugin.payacceptancebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.ifm.HostTestBase;
import kd.tmc.ifm.formplugin.common.TransBillFixture;
import standin.Host;

class PayAcceptanceBillEditTest extends HostTestBase {
    @BeforeEach
    void seed() {
        run(TransBillFixture.ACCOUNTS);
        run("data bd_accountbanks {\"id\":8,\"bank\":31,\"currency\":[1],\"settlementtype\":[{\"fbasedataid\":{\"id\":41}},{\"fbasedataid\":{\"id\":42}}]}",
                "data bd_settlementtype [{\"id\":40,\"settlementtype\":\"1\"},{\"id\":41,\"settlementtype\":\"5\"},{\"id\":42,\"settlementtype\":\"3\"}]",
                "data ifm_payacceptancebill [{\"id\":60,\"billstatus\":\"A\",\"bizstatus\":\"wait\",\"transtype\":\"agentpay\",\"org\":100,"
                        + "\"currency\":1,\"agentpayeraccount\":6,\"recaccbankname\":\"Payee bank\"},"
                        + "{\"id\":61,\"billstatus\":\"A\",\"bizstatus\":\"refused\",\"transtype\":\"linkagepay\"},"
                        + "{\"id\":62,\"billstatus\":\"C\",\"bizstatus\":\"wait\",\"transtype\":\"transfer\"}]");
    }

    private static Object id(String key) {
        Object v = Host.current().getModel().getValue(key);
        return v == null ? null : ((DynamicObject) v).getPkValue();
    }

    @Test
    void headerShowsAgentPanelBalanceAndPayeeBank() {
        String out = run("open ifm_payacceptancebill 60");
        assertTrue(out.contains("visible true: flexpanelap"), out);
        assertTrue(out.contains("label recaccbanknametext: Payee bank"), out);
        assertTrue(out.contains("label curbalancev: ¥4,500.50"), out);
        out = run("open ifm_payacceptancebill 61", "open ifm_payacceptancebill 62");
        assertTrue(out.contains("metadata flexpanelap: {\"text\":\"结算中心银行账户信息\"}"), out);
        assertTrue(out.contains("visible false: flexpanelap"), out);
    }

    @Test
    void refuseTipsOrTheBackDialogWhoseReasonRunsBackbill() {
        String out = run("open ifm_payacceptancebill 60", "op refuse", "close {\"reason\":\"dup\"}");
        assertTrue(out.contains("showForm ifm_payacceptance_back status=ADDNEW"), out);
        assertTrue(out.contains("op backbill: success [60]\nsuccess: 退单成功。"), out);
        assertEquals("dup", Host.current().getModel().getValue("reason"));
        assertEquals("1", Host.current().getModel().getValue("backuser"));
        out = run("open ifm_payacceptancebill 61", "op refuse", "open ifm_payacceptancebill 62", "op refuse");
        assertTrue(out.contains("tip: 已退单的单据无法再次退单。"), out);
        assertTrue(out.contains("tip: 只有暂存状态的单据才能退单。"), out);
        out = run("open ifm_payacceptancebill 60", "op refuse", "fail backbill", "close {\"reason\":\"dup\"}");
        assertTrue(out.contains("error: 退单失败。"), out);
    }

    @Test
    void closesWithoutTheUnsavedChangesPrompt() {
        String out = run("open ifm_payacceptancebill 60", "set recaccbankname other", "close");
        assertTrue(out.endsWith("close ifm_payacceptancebill\n"), out);
        out = run("data ifm_transhandlebill {\"id\":50}", "open ifm_transhandlebill 50", "set usage x", "close");
        assertTrue(out.endsWith("confirm checkdatachange: unsaved changes, close anyway?\n"), "another bill prompts: " + out);
    }

    @Test
    void agentAccountSetsChannelBankAndCategoryAndChangesClearIt() {
        String out = run("open ifm_payacceptancebill 62", "set agentpayeraccount 7");
        assertEquals("onlinebank", Host.current().getModel().getValue("paymentchannel"));
        assertEquals(31L, id("agentfinorg"));
        assertEquals(4L, id("agentfinorgcat"));
        assertTrue(out.contains("visible false: recaccbanknameflex1"), out);
        out = run("set agentpayeraccount 6", "set agentpayeraccount 8");
        assertTrue(out.contains("visible true: recaccbanknameflex1"), out);
        assertEquals("counter", Host.current().getModel().getValue("paymentchannel"));
        run("set agentfinorg 30");
        assertNull(id("agentpayeraccount"));
        run("set agentpayeraccount 6", "set agentfinorgcat 4");
        assertNull(id("agentfinorg"));
        assertNull(id("agentpayeraccount"));
    }

    @Test
    void pickersFilterBanksAccountsAndSettlementTypes() {
        String out = run("open ifm_payacceptancebill 62", "f7 agentpayeraccount", "f7 settletype", "set agentfinorgcat 3",
                "f7 agentfinorg", "set currency 1", "f7 agentpayeraccount");
        assertTrue(out.contains("-> bd_accountbanks []\n"), out);
        assertTrue(out.contains("f7 settletype: [] -> bd_settlementtype [40, 41, 42]"), out);
        assertTrue(out.contains("f7 agentfinorg: [bank_cate.id = 3] -> bd_finorginfo [30]"), out);
        assertTrue(out.contains("-> bd_accountbanks [6]"), out);
        out = run("set agentpayeraccount 8", "f7 settletype", "set settletype 41", "f7 settletype");
        assertTrue(out.contains("f7 settletype: [id in [41,42]] -> bd_settlementtype [41, 42]"), out);
        assertTrue(out.contains("settlementtype in [\"1\",\"2\",\"5\",\"6\"]] -> bd_settlementtype [41]"), out);
    }
}
