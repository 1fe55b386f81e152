package kd.tmc.ifm.formplugin.payacceptancebill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;

class PayAcceptanceBillListPluginTest extends HostTestBase {
    @BeforeEach
    void seed() {
        run("data ifm_payacceptancebill [{\"id\":60,\"billstatus\":\"A\",\"bizstatus\":\"wait\"},{\"id\":61,\"billstatus\":\"A\",\"bizstatus\":\"wait\"},"
                        + "{\"id\":62,\"billstatus\":\"A\",\"bizstatus\":\"refused\"},{\"id\":63,\"billstatus\":\"C\",\"bizstatus\":\"wait\"}]",
                "list ifm_payacceptancebill");
    }

    @Test
    void refuseRunsOneBackbillForTheSelectionUnlessABillIsRefusedOrNotSaved() {
        String out = run("select 60,61", "op refuse", "close {\"reason\":\"dup\"}");
        assertTrue(out.contains("op backbill: success [60, 61]\nsuccess: 退单成功。\nlist ifm_payacceptancebill"), out);
        out = run("select 60,62", "op refuse", "select 61,63", "op refuse");
        assertTrue(out.contains("tip: 已退单的单据无法再次退单。"), out);
        assertTrue(out.contains("tip: 只有暂存状态的单据才能退单。"), out);
        assertFalse(out.contains("showForm"), out);
    }

    @Test
    void fillAgentOpensTheSelectionAndRefreshesOnItsReturn() {
        String out = run("select 60,61", "op fillagent", "close true");
        assertTrue(out.contains("showForm ifm_fillagentinfo status=ADDNEW params={\"ids\":[60,61]}"), out);
        assertTrue(out.endsWith("list ifm_payacceptancebill rows [60, 61, 62, 63]\nsuccess: 提交成功\n"), out);
        out = run("op fillagent", "close false");
        assertFalse(out.contains("success: 提交成功"), out);
        StringBuilder many = new StringBuilder("select 1");
        for (int i = 2; i <= 1001; i++) {
            many.append(',').append(i);
        }
        out = run(many.toString(), "op fillagent");
        assertTrue(out.endsWith("tip: 选择的数据不能超过1000条。\n"), out);
    }
}
