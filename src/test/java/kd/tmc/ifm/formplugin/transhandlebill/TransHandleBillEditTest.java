package kd.tmc.ifm.formplugin.transhandlebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.ifm.HostTestBase;
import kd.tmc.ifm.formplugin.common.TransBillFixture;
import standin.Host;

class TransHandleBillEditTest extends HostTestBase {
    @BeforeEach
    void seed() {
        run(TransBillFixture.ACCOUNTS);
        run("data ifm_accountbalance [{\"accountbank\":5,\"currency\":1,\"bizdate\":\"2026-12-01\",\"amount\":10},"
                        + "{\"accountbank\":5,\"currency\":1,\"bizdate\":\"2026-12-09\",\"amount\":1234.5}]",
                "data ifm_transhandlebill [{\"id\":50,\"billstatus\":\"A\",\"paidstatus\":\"waiting\",\"transtype\":\"agentpay\","
                        + "\"org\":100,\"currency\":1,\"payeracctbank\":5,\"agentpayeraccount\":6,\"paymentchannel\":\"bei\"},"
                        + "{\"id\":51,\"billstatus\":\"A\",\"paidstatus\":\"waiting\",\"transtype\":\"linkagepay\",\"org\":100,"
                        + "\"currency\":1,\"agentpayeraccount\":7},"
                        + "{\"id\":52,\"billstatus\":\"C\",\"paidstatus\":\"waiting\",\"transtype\":\"transfer\"}]");
    }

    private static long id(String key) {
        Object v = Host.current().getModel().getValue(key);
        return v == null ? 0L : (Long) ((DynamicObject) v).getPkValue();
    }

    @Test
    void headerShowsBalancesAgentPanelAndReceivingBankLabels() {
        String out = run("open ifm_transhandlebill 50");
        assertTrue(out.contains("label balancev: ¥1,234.50"), out);
        assertTrue(out.contains("label curbalancev: ¥4,500.50"), out);
        assertTrue(out.contains("visible true: flexpanelap"), out);
        assertTrue(out.contains("visible true: recaccbanknamelb,recbanknumberlb"), out);
        out = run("open ifm_transhandlebill 51");
        assertTrue(out.contains("metadata flexpanelap: {\"text\":\"结算中心银行账户信息\"}"), out);
        assertTrue(out.contains("visible false: recaccbanknamelb,recbanknumberlb"), out);
        assertTrue(out.contains("label curbalancev: \n"), out);
        out = run("open ifm_transhandlebill 52");
        assertTrue(out.contains("visible false: bar_pay"), out);
        assertFalse(out.contains("label balancev"), out);
    }

    @Test
    void refuseOpensTheBackDialogWhoseReasonRunsRefusebillThenIsRefused() {
        String out = run("open ifm_transhandlebill 50", "op refuse", "close {\"reason\":\"late\"}", "op refuse");
        assertTrue(out.contains("showForm ifm_payacceptance_back status=ADDNEW"), out);
        assertTrue(out.contains("op refusebill: success [50]\nsuccess: 退单成功。"), out);
        assertEquals("refused", Host.current().getModel().getValue("paidstatus"));
        assertEquals("late", Host.current().getModel().getValue("reason"));
        assertTrue(out.endsWith("tip: 已退单的单据无法再次退单。\n"), out);
        out = run("open ifm_transhandlebill 52", "op refuse", "fail refusebill", "open ifm_transhandlebill 51", "op refuse", "close {\"reason\":\"x\"}");
        assertTrue(out.contains("tip: 只有暂存状态的单据才能退单。"), out);
        assertTrue(out.contains("error: 退单失败。"), out);
    }

    @Test
    void confirmAsksFirstForABankInterfaceAccountAndShowsTheFirstError() {
        String out = run("open ifm_transhandlebill 50", "op confirm");
        assertTrue(out.contains("confirm CONFIRM_PAY_CALLBACK: "), out);
        assertFalse(out.contains("op confirmpay"), out);
        out = run("answer no", "op confirm", "fail confirmpay 余额不足。", "answer yes");
        assertFalse(out.contains("success: 确认付款成功。"), out);
        assertTrue(out.contains("op confirmpay: failed []\nerror: 余额不足。"), out);
        out = run("open ifm_transhandlebill 51", "op confirm", "open ifm_transhandlebill 52", "op confirm");
        assertTrue(out.contains("op confirmpay: success [51]\nsuccess: 确认付款成功。"), out);
        assertTrue(out.contains("op commitifm: success [52]\nsuccess: 确认付款成功。"), out);
    }

    @Test
    void bankPayBillOpensTheFirstLinkedOneAndCancelPayTellsTheResult() {
        String out = run("data bei_bankpaybill {\"id\":60,\"srcbilltype\":\"ifm_transhandlebill\",\"sourcebillid\":50}",
                "open ifm_transhandlebill 50", "op viewbankpaybill", "open ifm_transhandlebill", "op viewbankpaybill",
                "open ifm_transhandlebill 51",
                "op canclepay", "fail canclepay", "op canclepay");
        assertTrue(out.contains("showForm bei_bankpaybill status=VIEW pk=60"), out);
        assertTrue(out.contains("tip: 不存在关联的银行付款单。"), out);
        assertTrue(out.contains("success: 取消付款成功。"), out);
        assertTrue(out.contains("error: 取消付款失败。"), out);
    }

    @Test
    void agentAccountFillsBankAndCategoryAndBankOrCategoryChangesClearTheAccount() {
        String out = run("open ifm_transhandlebill 51", "set agentpayeraccount 6");
        assertEquals(30L, id("agentfinorg"));
        assertEquals(3L, id("agentfinorgcat"));
        assertEquals(6L, id("agentpayeraccount"));
        assertTrue(out.contains("label curbalancev: ¥4,500.50"), out);
        run("set agentfinorg 31");
        assertNull(Host.current().getModel().getValue("agentpayeraccount"));
        run("set agentpayeraccount 6", "set agentfinorgcat 4");
        assertNull(Host.current().getModel().getValue("agentfinorg"));
        assertNull(Host.current().getModel().getValue("agentpayeraccount"));
    }

    @Test
    void agentBankAndAccountPickersFollowCategoryBankAndCurrency() {
        run("data am_accountbank [{\"id\":7,\"acctclassify\":\"I\"},{\"id\":6,\"acctclassify\":\"B\"}]");
        String out = run("open ifm_transhandlebill 52", "f7 agentfinorg", "f7 agentpayeraccount");
        assertTrue(out.contains("f7 agentfinorg: [] -> bd_finorginfo [30, 31]"), out);
        assertTrue(out.contains("-> bd_accountbanks []"), out);
        out = run("set agentfinorgcat 3", "f7 agentfinorg", "set currency 1", "f7 agentpayeraccount");
        assertTrue(out.contains("f7 agentfinorg: [bank_cate.id = 3] -> bd_finorginfo [30]"), out);
        assertTrue(out.contains("-> bd_accountbanks [6]"), out);
    }
}
