/*
 * Drives the business-deal application form through its creditor, product, date and rate fields
 * and checks the values and must-input flags it sets. Choosing a settle center sets the creditor
 * and limits the product picker. The product then fills the interest type and either a fixed loan
 * rate or a reference rate with float points. Start date, term and end date keep each other in
 * step, and submit prints one tip per failed check, in order.
 */
package kd.tmc.ifm.formplugin.bizdeal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;
import kd.tmc.ifm.InnerLoanSeed;
import standin.Host;

class BizDealApplyEditTest extends HostTestBase {
    private static final String OPEN = "open ifm_bizdealbill {\"entity\":\"ifm_bizdealbill\"}";

    @BeforeEach
    void seed() {
        run(InnerLoanSeed.BASE);
        // Products 20 and 21 belong to center 10: 20 is fixed at 4.35, and 21 floats on reference
        // rate 30 plus 50 points. Product 22 belongs to center 11, so the center 10 picker leaves
        // it out.
        run("data bd_referencerate {\"id\":30}",
                "data ifm_ldproduct [{\"id\":20,\"center\":10,\"ratetype\":\"fixed\",\"basis\":\"360\",\"productprice\":4.35},"
                        + "{\"id\":21,\"center\":10,\"ratetype\":\"float\",\"basis\":\"365\",\"referrate\":30,\"ratesignbp\":\"+\",\"ratefloatpoints\":50},"
                        + "{\"id\":22,\"center\":11,\"ratetype\":\"fixed\"}]");
    }

    /**
     * Reads a raw field of the current form's data entity.
     */
    private static Object value(String key) {
        return Host.current().getModel().getDataEntity().get(key);
    }

    @Test
    void newApplicationTakesCreditorProductPricingAndTerm() {
        // The first product picker runs before any creditor is chosen and is cancelled; after
        // center 10 is set, it offers only 20 and 21.
        String out = run(OPEN, "f7 finproduct", "set settlecenter 10", "f7 finproduct", "set finproduct 21");
        assertTrue(out.contains("error: 请先选择债权人。") && out.contains("f7 finproduct: cancelled"), out);
        assertTrue(out.contains("f7 finproduct: [center.id = 10] -> ifm_ldproduct [20, 21]"), out);
        assertTrue(out.contains("mustinput true: ratetype\nmustinput true: ratesign\nmustinput true: ratefloatpoint\n"
                + "mustinput true: rateadjuststyle\nmustinput false: loanrate"), out);
        assertEquals("float", value("interesttype"));
        assertEquals(30L, Host.current().getModel().getDataEntity().getLong("ratetype"));
        assertEquals("50", value("ratefloatpoint").toString());
        // Switching to fixed product 20 takes its rate 4.35 and clears the reference rate. A 1y6m
        // term from 2024-01-01 gives an end date of 2025-07-01.
        run("set finproduct 20", "set startdate 2024-01-01", "set term 1y6m");
        assertEquals("4.35", value("loanrate").toString());
        assertNull(value("ratetype"));
        assertEquals("2025-07-01", run("show enddate").trim().split("\"")[1]);
        // Setting the end date derives the term: 2024-01-01 plus 1y2m is 2025-03-01, and 14 more
        // days reach 2025-03-15. The bank-account picker filters on the org, the currency and the
        // creditor's id as bank.
        out = run("set enddate 2025-03-15", "set org 101", "set currency 1", "f7 accountbank");
        assertEquals("1y2m14d", value("term"));
        assertTrue(out.contains("f7 accountbank: [company = 101, currency.fbasedataid = 1, bank.id = 10] -> bd_accountbanks [5]"), out);
        assertEquals(10L, Host.current().getModel().getDataEntity().getLong("creditor"));
        // Changing the settle center clears the product chosen under the old one.
        run("set settlecenter 11");
        assertNull(value("finproduct"));
    }

    @Test
    void submitStopsOnEachFailedCheck() {
        run("data ifm_loancontractbill {\"id\":90,\"contractno\":\"HT-USED\"}", OPEN, "set islimitclause true",
                "set signdate 2024-01-05", "set startdate 2024-01-01", "set enddate 2023-12-01", "set contractno HT-USED");
        // All four checks fail, each printing a tip in this order, and no submit line follows.
        // Once all four hold, submit succeeds.
        String out = run("click bar_submit");
        assertEquals("tip: 勾选了限制性条款，请填写限制性条款说明。\ntip: 签约日期不能晚于起始日期。\ntip: 起始日期不能晚于到期日期。\n"
                + "tip: 合同编号已存在，请修改。\n", out);
        out = run("set limitclauseexplain none", "set signdate 2024-01-01", "set enddate 2024-12-31",
                "set contractno HT-1", "click bar_submit");
        assertTrue(out.startsWith("op submit: success"), out);
    }

    @Test
    void repaymentWayAndRateStyleDriveModeAndMustInput() {
        // Repayment way debx sets settle mode lsbq and requires a stage plan; bqhbdqhx sets gdpljx
        // and requires an interest-settled plan instead.
        String out = run(OPEN, "set repaymentway debx");
        assertEquals("lsbq", value("settleintmode"));
        assertTrue(out.contains("mustinput false: interestsettledplan\nmustinput true: stageplan"), out);
        out = run("set repaymentway bqhbdqhx");
        assertEquals("gdpljx", value("settleintmode"));
        assertTrue(out.contains("mustinput true: interestsettledplan\nmustinput false: stageplan"), out);
        // A stored float bill with cycle adjustment also requires a cycle type on open. Its end
        // date is the start plus the 6m term, and its rate adjust date is the start date.
        run("data ifm_bizdealbill {\"id\":40,\"interesttype\":\"float\",\"rateadjuststyle\":\"cycle\",\"startdate\":\"2024-01-01\",\"term\":\"6m\"}");
        out = run("open ifm_bizdealbill 40");
        assertTrue(out.contains("mustinput true: ratetype\nmustinput true: ratesign\nmustinput true: ratefloatpoint\n"
                + "mustinput true: rateadjuststyle\nmustinput false: loanrate\nmustinput true: rateadjustcycletype"), out);
        assertEquals("2024-07-01", run("show enddate").trim().split("\"")[1]);
        assertEquals("2024-01-01", run("show rateadjustdate").trim().split("\"")[1]);
    }

    @Test
    void financingVariantSyncDrawAndAuditTip() {
        // On the financing variant, turning sync draw on makes draw currency and amount required,
        // copies the amount 500 and sets the expire date to the end date. Audit then ends with a
        // tip about the generated loan bill.
        run("open ifm_bizdealbill_fin {\"entity\":\"ifm_bizdealbill_fin\"}", "set currency 1", "set amount 500",
                "set startdate 2024-02-01", "set enddate 2025-02-01");
        String out = run("set issyncdraw true");
        assertTrue(out.contains("mustinput true: syncdrawcurrency\nmustinput true: syncdrawamount"), out);
        assertEquals("500", value("syncdrawamount").toString());
        assertEquals("2025-02-01", run("show expiredate").trim().split("\"")[1]);
        out = run("op save", "op audit");
        assertTrue(out.endsWith("tip: 合同审核确认完成后，系统将生成已审核状态的放款单，请关注。\n"), out);
        // Turning sync draw off clears the draw amount, and audit shows no tip.
        run("set issyncdraw false");
        assertNull(value("syncdrawamount"));
        assertFalse(run("op audit").contains("tip:"));
        // On the plain application form, sync draw copies no amount.
        run(OPEN, "set amount 500", "set issyncdraw true");
        assertNull(value("syncdrawamount"));
    }
}
