package kd.tmc.ifm.formplugin.preint;

import static kd.tmc.ifm.formplugin.interest.IntBillFixture.nav;
import static kd.tmc.ifm.formplugin.interest.IntBillFixture.result;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;
import kd.tmc.ifm.formplugin.interest.IntBillFixture;

/** The accrual batch (CurrentPreIntBillBatchEdit) and the accrual bill list (CurrentPreInterestBillList). */
class CurrentPreIntTest extends HostTestBase {
    @BeforeEach
    void seed() {
        run(IntBillFixture.SEED);
        // accruals of the inner account: 81 and 82 in a done batch, 83 held by an open batch; 84 is a settlement
        run("data ifm_currentintbill [{'id':81,'settlecenter':7,'biztype':'preint','billstatus':'C','amount':5,'inneracct':4000000001,'batchno':'PB-70'},"
                + "{'id':82,'settlecenter':7,'biztype':'reversepreint','billstatus':'C','amount':2,'inneracct':4000000001,'batchno':'PB-70'},"
                + "{'id':83,'settlecenter':7,'biztype':'preint','billstatus':'B','amount':4,'inneracct':4000000001,'batchno':'PB-71'},"
                + "{'id':84,'biztype':'currentint','billstatus':'C'}]",
                "data ifm_intbill_batch_pre [{'id':70,'billno':'PB-70','billstatus':'C','interesttype':'currentint',"
                        + "'entry':[{'inneracct':4000000001,'intbillid':81},{'inneracct':4000000001,'intbillid':82}]},"
                        + "{'id':71,'billno':'PB-71','billstatus':'A','interesttype':'currentint',"
                        + "'entry':[{'inneracct':4000000001,'intbillid':83,'intsettleid':90}]}]");
    }

    @Test
    void newAccrualBatchFillsRowsByAccountWithTheInterestAccruedSoFar() {
        String out = run("open ifm_intbill_batch_pre {'navparam':" + nav("'settlecenter':7,'interesttype':'currentint',"
                        + "'operatetype':'preint',", "ifm_intobject", "[3100000001]",
                result(4000000001L, "2024-03-01", "2", "800", "3")) + "}",
                "show operatetype", "show interesttype", "show sumpreint 0", "show notpreint 0", "show intobject 0",
                "link sumpreint 0");
        assertTrue(out.startsWith("visible false: reverseintamt\n"), out);
        assertTrue(out.contains("operatetype = \"preint\"\ninteresttype = \"currentint\"\nsumpreint = \"3\"\nnotpreint = \"2\"\n"
                + "intobject = {\"biztype\":\"internal\""), out);
        assertTrue(out.contains("showForm list ifm_currentintbill_p status=ADDNEW params={} filters []\n"), out);
        assertTrue(out.contains("list ifm_currentintbill rows [81, 82] filters [id in [81,82]"), out);
    }

    @Test
    void addingRowsPassesTheSettleCenterAndDeletingEveryRowIsRefused() {
        run("open ifm_intbill_batch_pre {'navparam':" + nav("'settlecenter':7,", "ifm_intobject", "[3100000001]",
                result(4000000001L, "2024-03-01", "2", "800", "3")) + "}");
        String out = run("op addentryloans", "close " + nav("", "ifm_intobject", "[]"), "op deleteentryloans");
        assertTrue(out.contains("showForm ifm_navigate_pre_addnew status=ADDNEW params={\"entity\":\"ifm_intbill_batch_pre\","
                + "\"formid\":\"ifm_intbill_batch_pre\",\"initParams\":{\"currencys\":[\"1\"],\"bizdate\":\"2024-03-31\","
                + "\"settlecenter\":7,\"orgs\":[\"100\"]},\"loanIds\":[3100000001]}"), out);
        assertTrue(out.endsWith("tip: 至少有一条分录\nop deleteentryloans: cancelled\n"), out);
    }

    @Test
    void accrualListAndBatchShowFreeAccrualsOpenThemInTheAccrualFormAndGuardWriteOff() {
        String out = run("list ifm_currentintbill_p", "link billno 1", "open ifm_intbill_batch_pre 70", "link intdetailnum 0",
                "list ifm_currentintbill_p", "op redwriteoff", "select 81", "op redwriteoff");
        assertTrue(out.contains("list ifm_currentintbill rows [81, 82] filters [settlecenter.id in [\"7\"], biztype in [\"preint\",\"reversepreint\"], "
                + "id not in [83]]"), out);
        assertTrue(out.contains("showForm ifm_currentintbill_p status=EDIT pk=82 params={}"), out);
        assertTrue(out.contains("showForm ifm_currentintbill_p status=EDIT pk=81 params={}"), out);
        assertTrue(out.contains("op redwriteoff: cancelled\nop redwriteoff: success [81]\nop refresh: success [81]\n"
                + "list ifm_currentintbill rows [81, 82]"), out);
    }
}
