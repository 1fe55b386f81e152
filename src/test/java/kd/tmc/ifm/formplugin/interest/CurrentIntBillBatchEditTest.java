/*
 * Opens the current-interest batch bill with a navigator parameter built by IntBillFixture. It
 * then checks how header, rows and interest details are filled, how rows are added and deleted,
 * and which forms the row links open. The open helper always names settle center 7 and the source
 * kind, so tests vary only the object type, ids and calculated results. Each result is keyed by
 * object id and holds one rate period's dates, principal, rate and amount.
 */
package kd.tmc.ifm.formplugin.interest;

import static kd.tmc.ifm.formplugin.interest.IntBillFixture.nav;
import static kd.tmc.ifm.formplugin.interest.IntBillFixture.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;
import standin.Host;
import standin.Store;

class CurrentIntBillBatchEditTest extends HostTestBase {
    @BeforeEach
    void seed() {
        run(IntBillFixture.SEED);
    }

    /**
     * Wraps the navparam built by nav into a new-bill open script, with settle center 7 and the
     * given interest source at the head.
     */
    private static String open(String intSource, String objectType, String ids, String... results) {
        return run("open ifm_intbill_batch_current {'navparam':" + nav("'settlecenter':7,'intsource':'" + intSource + "',",
                objectType, ids, results) + "}");
    }

    @Test
    void newBatchTakesHeaderAndRowsFromTheNavigator() {
        // Two external objects give two rows. Row 1 is Deposit B of org 200, with principal 500,
        // rate 2 and amount 3.
        open("account", "ifm_extintobject", "[3000000001,3000000002]", result(3000000001L, "2024-01-01", "12.5", "3000", "1.8"),
                result(3000000002L, "2024-02-01", "3", "500", "2"));
        String out = run("show settlecenter", "show bizdate", "show description", "show intcomment 1", "show intdays 0",
                "show principle 0", "show inttype 0", "row entry 1", "show preloannum", "show intdetailentry");
        // intdays 91 for row 0 counts both the begin day and the end day of its period, in a leap
        // year. The comment of row 1 fills the template with the object name Deposit B, the
        // currency name Yuan and amount 3. Row 0's principal is kept as the text 3000.
        assertTrue(out.contains("bizdate = \"2024-03-31\"\ndescription = \"科目+【计息对象名称】+【结息日期】+收息+【币种】+【利息金额】\"\n"
                + "intcomment = \"科目Deposit B，2024-03-31收息Yuan3\"\nintdays = 91\nprinciple = \"3000\"\ninttype = \"jx\""), out);
        assertTrue(out.contains("\"name\":\"SC-A\""), out);
        // After row entry 1 is selected, preloannum and the detail entry show row 1's object and
        // its single rate period.
        assertTrue(out.endsWith("preloannum = \"Deposit B\"\nintdetailentry = [{\"detailbegindate\":\"2024-02-01\","
                + "\"detailenddate\":\"2024-03-31\",\"detailprinciple\":\"500\",\"detailrate\":\"2\",\"detailamount\":\"3\"}]\n"), out);
    }

    @Test
    void innerAccountBatchDescribesTheAccountAndTheCommentFollowsTheActualInterest() {
        // An internal object's row carries the inner bank account IN-001 linked from object
        // 3100000001, and the description names the account instead of an object.
        open("inneracct", "ifm_intobject", "[3100000001]", result(3100000001L, "2024-03-01", "2", "800", "3"));
        // Setting the actual interest to 2.4 rewrites the comment with that value in place of the
        // calculated 2.
        String out = run("show description", "show inneracct 0", "set actualinstamt 2.4 0", "show intcomment 0");
        assertTrue(out.contains("description = \"内部账号+【账号】+【结息日期】+收息+【币种】+【利息金额】\"\n"
                + "inneracct = {\"bank\":7,\"bankaccountnumber\":\"IN-001\""), out);
        assertTrue(out.endsWith("intcomment = \"内部账号IN-001，2024-03-31收息Yuan2.4\"\n"), out);
    }

    @Test
    void addedRowsComeFromTheNavigatorWithTheBatchsObjectsAndSettings() {
        open("account", "ifm_extintobject", "[3000000001]", result(3000000001L, "2024-01-01", "12.5", "3000", "1.8"));
        // addentryloans opens the navigator with the batch's currency, center, orgs, source and
        // already loaded ids, and is itself cancelled. The new row arrives when the navigator
        // closes with a result for 3000000002.
        String out = run("op addentryloans", "close " + nav("", "ifm_extintobject", "[3000000002]",
                result(3000000002L, "2024-02-01", "3", "500", "2")), "show intobject 1");
        assertTrue(out.startsWith("showForm ifm_navigate_addnew status=ADDNEW params={\"entity\":\"ifm_intbill_batch_current\","
                + "\"formid\":\"ifm_intbill_batch_current\",\"initParams\":{\"currencys\":[\"1\"],\"currentInt\":\"true\","
                + "\"bizdate\":\"2024-03-31\",\"settlecenter\":7,\"orgs\":[\"100\"],\"intsource\":\"account\"},"
                + "\"loanIds\":[3000000001]}\nop addentryloans: cancelled"), out);
        // The added row's interest object is Deposit B of org 200.
        assertTrue(out.contains("intobject = {\"biztype\":\"external\",\"org\":200,\"name\":\"Deposit B\""), out);
    }

    @Test
    void deletedRowsTakeTheirInterestBillsAndOneRowMustStayAndRowsLinkTheirBills() {
        // Batch 60 is stored with two rows linked to bills 61 and 62, both at status B. Opening it
        // shows row 0's detail number, CI-61.
        run("data ifm_currentintbill [{'id':61,'billstatus':'B'},{'id':62,'billstatus':'B'}]",
                "data ifm_intbill_batch_current {'id':60,'billstatus':'A','entry':[{'intobject':3000000001,'intbillid':61,"
                        + "'intdetailnum':'CI-61'},{'intobject':3000000002,'intbillid':62,'intdetailnum':'CI-62','currency':1}]}",
                "open ifm_intbill_batch_current 60");
        assertEquals("CI-61", Host.current().getModel().getValue("intnum"));
        // The first delete unsubmits and then deletes bill 61 before the batch is saved. The
        // second delete is refused because one row must stay, which leaves row 62 at index 0 for
        // both links.
        String out = run("op deleteentryloans", "op deleteentryloans", "link interestamt 0", "link intdetailnum 0");
        assertTrue(out.startsWith("op unsubmit: success [61] {WF=TRUE}\nop delete: success [61] {WF=TRUE}\n"
                + "op deleteentryloans: success [60]\nop save: success [60]\ntip: 至少有一条分录\nop deleteentryloans: cancelled\n"
                + "showForm ifm_intbill_detail status=VIEW params={\"currency\":1,\"intdetail\":null}\n"
                + "showForm ifm_currentintbill status=EDIT pk=62"), out);
        assertNull(Store.load("ifm_currentintbill", 61));
        // Bill 61 is gone, and the stored batch's first row now points to bill 62.
        assertEquals(62L, Store.load("ifm_intbill_batch_current", 60).getDynamicObjectCollection("entry").get(0).getLong("intbillid"));
    }
}
