/*
 * Checks the repayment form. Interest fields show only when interest is charged, and loan-bill
 * links open the loan or give a not-found tip. The summary is built from the contract number, the
 * business date, and the currency name and sign, with amounts at the currency's precision.
 */
package kd.tmc.ifm.formplugin.bizdeal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;

class BizDealRepayEditTest extends HostTestBase {
    @BeforeEach
    void seed() {
        // Currency precision 2 makes 1234.565 show as 1234.57 and 12.3 as 12.30. The second loan
        // row is empty, so its link gives the not-found tip.
        run("data bd_currency {\"id\":1,\"name\":\"Yuan\",\"sign\":\"¥\",\"amtprecision\":2}", "data cfm_loanbill {\"id\":60}",
                "data ifm_bizdealbill_repay [{\"id\":40,\"contractbillno\":\"HT-1\",\"bizdate\":\"2024-06-30\",\"currency\":1,"
                        + "\"repayamount\":1234.565,\"iscallint\":true,\"actinterest\":12.3,\"loans\":[{\"loan_loanbill\":60},{}]},"
                        + "{\"id\":41,\"bizdate\":\"2024-07-01\",\"currency\":1,\"repayamount\":100,\"summary\":\"typed\"}]");
    }

    @Test
    void storedRepaymentShowsInterestSummaryAndLoanBills() {
        String out = run("open ifm_bizdealbill_repay 40", "show summary", "link loan_loanbill 0", "link loan_loanbill 1");
        assertTrue(out.contains("visible true: fs_interestcal"), out);
        assertTrue(out.contains("showForm cfm_loanbill_b_l status=VIEW pk=60"), out);
        assertTrue(out.contains("tip: 您所查询的数据不存在，请检查后再进行操作。"), out);
        assertTrue(out.contains("summary = \"合同单据号HT-1 2024年6月30日还款Yuan¥1234.57付息Yuan¥12.30\""), out);
    }

    @Test
    void summaryIsWrittenOnceAndNeverOverTyped() {
        // Bill 41 already has a typed summary, so a new business date leaves it alone, and with no
        // interest charged the interest fields stay hidden.
        String out = run("open ifm_bizdealbill_repay 41", "set bizdate 2024-07-02", "show summary");
        assertTrue(out.contains("visible false: fs_interestcal") && out.contains("summary = \"typed\""), out);
        // On a new bill the summary is written at the first business date, 08-01, and the later
        // change to 08-02 does not rewrite it; no interest part appears.
        out = run("open ifm_bizdealbill_repay", "set contractbillno HT-3", "set currency 1", "set repayamount 50",
                "set bizdate 2024-08-01", "set bizdate 2024-08-02", "show summary");
        assertTrue(out.contains("summary = \"合同单据号HT-3 2024年8月1日还款Yuan¥50.00\""), out);
    }
}
