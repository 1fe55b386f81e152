package kd.tmc.ifm.formplugin.transhandlebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;
import standin.Host;
import standin.Store;

class TransBillChangeDateEditTest extends HostTestBase {
    @Test
    void gridFromTheBillsRowDeletedByItsLinkAndDatesAndNotesWrittenBack() {
        run("data ifm_transhandlebill [{\"id\":50,\"billno\":\"T50\",\"paymentchannel\":\"bei\",\"actpayamt\":10,\"bizdate\":\"2026-12-01\"},"
                + "{\"id\":51,\"billno\":\"T51\",\"paymentchannel\":\"counter\",\"bizdate\":\"2026-12-01\"},"
                + "{\"id\":52,\"billno\":\"T52\",\"paymentchannel\":\"counter\",\"usage\":\"keep\"}]");
        String out = run("open ifm_transbillchangedate {\"ids\":[50,51,52]}", "show entryentity", "link operation 1");
        assertTrue(out.contains("{\"billid\":50,\"billno\":\"T50\",\"amount\":\"10\",\"paymentchannel\":\"bei\",\"bizdate\":\"2026-12-01\""), out);
        assertEquals(2, Host.current().getModel().getEntryRowCount("entryentity"));
        assertEquals(52L, Host.current().getModel().getEntryRowEntity("entryentity", 1).getLong("billid"), "the clicked row went");
        out = run("op save");
        assertTrue(out.contains("tip: 第1行，支付渠道为银企互联，转账附言必填"), out);
        assertNull(Store.load("ifm_transhandlebill", 50L).get("usage"));
        out = run("set usage 货款 0", "set bizdate 2026-12-20 1", "op save");
        assertTrue(out.contains("success: 保存成功"), out);
        assertEquals("货款", Store.load("ifm_transhandlebill", 50L).get("usage"));
        assertEquals(Store.parseDate("2026-12-20"), Store.load("ifm_transhandlebill", 52L).get("bizdate"));
        assertEquals("keep", Store.load("ifm_transhandlebill", 52L).get("usage"));
        assertEquals(Store.parseDate("2026-12-01"), Store.load("ifm_transhandlebill", 51L).getDate("bizdate"), "deleted row untouched");
    }

    @Test
    void emptyGridIsNotSaved() {
        assertTrue(run("open ifm_transbillchangedate", "op save").contains("tip: 暂无数据。"));
    }
}
