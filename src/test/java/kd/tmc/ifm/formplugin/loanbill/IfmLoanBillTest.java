/*
 * Tests the loan bill form and list around interest settlement and repayment. The seed adds a cfm
 * parameter for org 100 and two loan contracts: 85 with nothing left to repay and 86 with 500. It
 * also adds loan bills 80 to 84, which differ in status, draw type, settle center and creditor
 * org. Settlement is refused for bill 80, which is at status A and drawing; otherwise it opens a
 * navigator and then the loan batch bill. Repayment is refused when the linked contract has
 * nothing left.
 */
package kd.tmc.ifm.formplugin.loanbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;
import kd.tmc.ifm.InnerLoanSeed;
import standin.Host;

class IfmLoanBillTest extends HostTestBase {
    /**
     * The isPayIntByPlan value follows this prefix. It is true for creditor org 100, whose
     * parameter sets cfm012, and false for 101, which has no parameter row.
     */
    private static final String NAVIGATOR = "showForm cfm_navigate_addnew status=ADDNEW params={\"formid\":\"ifm_intbill_batch_loan\","
            + "\"fromLoanBill\":true,\"isPayIntByPlan\":";
    /**
     * The batch opens with the navigator's closing value as its navparam.
     */
    private static final String BATCH = "showForm ifm_intbill_batch_loan status=ADDNEW params={\"navparam\":{\"d\":\"2024-06-30\"}}";
    private static final String REFUSED = "error: 已放款或已部分收回或已还清的放款单可以操作结息";
    private static final String NOTHING_LEFT = "tip: 借款合同未还金额为零，不能还款。";

    @BeforeEach
    void seed() {
        run(InnerLoanSeed.BASE);
        run("data bos_appparameter {\"app\":\"cfm\",\"org\":100,\"cfm012\":true}",
                "data cfm_loancontractbill [{\"id\":85,\"notrepayamount\":0},{\"id\":86,\"notrepayamount\":500}]",
                "data ifm_loanbill [{\"id\":80,\"org\":101,\"currency\":1,\"contractcny\":1,\"settlecenter\":10,\"creditorg\":100,"
                        + "\"contractbillno\":\"HT-1\",\"billstatus\":\"A\",\"drawtype\":\"drawing\",\"loancontractbill\":86},"
                        + "{\"id\":81,\"settlecenter\":10,\"creditorg\":100,\"billstatus\":\"C\",\"drawtype\":\"drawed\",\"loancontractbill\":85},"
                        + "{\"id\":82,\"settlecenter\":10,\"creditorg\":100,\"billstatus\":\"C\",\"drawtype\":\"partpayment\",\"loancontractbill\":86},"
                        + "{\"id\":83,\"settlecenter\":11,\"creditorg\":101,\"billstatus\":\"C\",\"drawtype\":\"allpayment\",\"loancontractbill\":86},"
                        + "{\"id\":84,\"settlecenter\":11,\"creditorg\":100,\"billstatus\":\"C\",\"drawtype\":\"drawed\",\"loancontractbill\":86}]");
    }

    @Test
    void savedBillAccountsAbstractAndRefusedSettlement() {
        // The repay account picker uses bill 80's currency 1, company 101 from its org, and bank
        // 10 from its settle center.
        String out = run("open ifm_loanbill 80", "f7 repayacctbank", "set bizdate 2024-03-05", "set drawamount 1500.5",
                "show abstract", "set loaneracctbank 5", "show repayacctbank", "op push2bankinstbill", "op push2repaybill");
        assertTrue(out.contains("f7 repayacctbank: [((currency.fbasedataid = 1 and company = 101) and bank.id = 10)] "
                + "-> bd_accountbanks [5]"), out);
        // The abstract joins contract number HT-1, the business date and the draw amount with its
        // currency sign and two decimals, so 1500.5 shows as 1500.50.
        assertTrue(out.contains("abstract = \"合同单据号HT-1 2024-03-05放款¥1500.50\""), out);
        // Setting the lender's account 5 also fills the repay account with 5. Settlement is
        // refused, while repayment succeeds because contract 86 has 500 left.
        assertTrue(out.contains(REFUSED + "\nop push2bankinstbill: cancelled\nop push2repaybill: success [80]"), out);
        assertEquals(5L, Host.current().getModel().getDataEntity().getLong("repayacctbank"));
        // Changing the currency clears the repay account.
        run("set currency 2");
        assertNull(Host.current().getModel().getValue("repayacctbank"));
        // Without a contract number the picker is refused.
        out = run("set contractbillno null", "f7 repayacctbank");
        assertTrue(out.contains("tip: 请先填写contractbillno。") && out.contains("f7 repayacctbank: cancelled"), out);
    }

    @Test
    void auditedBillOpensNavigatorThenBatchBill() {
        // Bill 81 is audited and drawn, so the navigator opens and its close value opens the
        // batch. Repayment is refused because contract 85 has nothing left.
        String out = run("open ifm_loanbill 81", "op push2bankinstbill", "close {\"d\":\"2024-06-30\"}", "close",
                "op push2repaybill");
        assertTrue(out.contains(NAVIGATOR + "true,\"loanInt\":true,\"loanbill\":\"[{") && out.contains("\"settlecenter\":10}"), out);
        assertTrue(out.contains(BATCH), out);
        assertTrue(out.endsWith(NOTHING_LEFT + "\nop push2repaybill: cancelled\n"), out);
    }

    @Test
    void listSettlesOneCenterAndRefusesTheRest() {
        // Bills 81 and 82 share settle center 10 and creditor org 100, so one navigator covers
        // both.
        String out = run("list ifm_loanbill", "select 81,82", "op push2bankinstbill", "close {\"d\":\"2024-06-30\"}", "close");
        assertTrue(out.contains(NAVIGATOR + "true") && out.contains("\\\"id\\\":82"), out);
        assertTrue(out.contains(BATCH + "\nclose ifm_intbill_batch_loan\nlist ifm_loanbill rows [80, 81, 82, 83, 84]"), out);
        assertEquals(REFUSED + "\n", run("select 80", "op push2bankinstbill"));
        // Bills 82 and 83 differ in creditor org and so in cfm012, which blocks batch settlement.
        // Bills 82 and 84 share creditor org 100 but differ in settle center.
        assertEquals("error: 所选单据债权人组织的按付息计划付息的参数不一致，不能批量结息。\n", run("select 82,83", "op push2bankinstbill"));
        assertEquals("error: 请选择一个结算中心数据进行结息处理\n", run("select 82,84", "op push2bankinstbill"));
        // Bill 83 alone settles with isPayIntByPlan false.
        assertTrue(run("select 83", "op push2bankinstbill").contains(NAVIGATOR + "false"));
    }

    @Test
    void listRepaymentNeedsAmountLeftOnTheContract() {
        run("list ifm_loanbill");
        // Repayment follows the contract: bill 81's contract 85 has zero left, while bill 82's
        // contract 86 has 500.
        assertEquals(NOTHING_LEFT + "\nop push2repaybill: cancelled\n", run("select 81", "op push2repaybill"));
        assertEquals("op push2repaybill: success [82]\n", run("select 82", "op push2repaybill"));
    }
}
