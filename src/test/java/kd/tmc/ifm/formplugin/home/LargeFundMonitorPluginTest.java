/*
 * Tests the large-fund monitor, which lists the large inner debits of the last month, newest
 * first. Seed dates are written relative to today, and the day helper builds the matching expected
 * dates. Refreshing must yield the same rows after a success message.
 */
package kd.tmc.ifm.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;
import kd.tmc.ifm.formplugin.balance.BalanceFixture;

class LargeFundMonitorPluginTest extends HostTestBase {
    /**
     * Shifts the current time by whole days of 86,400,000 ms and formats it in the default time
     * zone. For example, day(-5) gives the date five days back. The long literal keeps days *
     * 86400000L from overflowing int.
     */
    private static String day(int days) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + days * 86400000L));
    }

    @Test
    void largeInnerDebitsOfTheLastMonthFromUsableCentersNewestFirst() {
        BalanceFixture.seed();
        // Each row reads bizdate relative to today, so the result does not depend on the run date.
        String out = run("data ifm_transdetail [{\"id\":1,\"bank\":501,\"accountbank\":401,\"bizdate\":\"today-5\",\"debitamount\":1200000,"
                        + "\"oppunit\":\"B\",\"sourcebilltype\":\"ifm_transhandlebill\"},"
                        + "{\"id\":2,\"bank\":502,\"accountbank\":402,\"bizdate\":\"today\",\"debitamount\":1500000,\"currency\":1,"
                        + "\"oppunit\":\"A\",\"sourcebilltype\":\"ifm_transhandlebill\"},"
                        + "{\"id\":3,\"bank\":501,\"accountbank\":401,\"bizdate\":\"today\",\"debitamount\":1000000,\"sourcebilltype\":\"ifm_transhandlebill\"},"
                        + "{\"id\":4,\"bank\":503,\"accountbank\":403,\"bizdate\":\"today\",\"debitamount\":3000000,\"sourcebilltype\":\"ifm_transhandlebill\"},"
                        + "{\"id\":5,\"bank\":501,\"accountbank\":401,\"bizdate\":\"today-40\",\"debitamount\":3000000,\"sourcebilltype\":\"ifm_transhandlebill\"},"
                        + "{\"id\":6,\"bank\":501,\"accountbank\":404,\"bizdate\":\"today\",\"debitamount\":3000000,\"sourcebilltype\":\"ifm_transhandlebill\"},"
                        + "{\"id\":7,\"bank\":501,\"accountbank\":401,\"bizdate\":\"today\",\"debitamount\":3000000,\"sourcebilltype\":\"ifm_rectransbill\"}]",
                "open ifm_largefundmonitor", "show entryentity");
        // Only 1 and 2 pass: 3 is not over the threshold, 4 is of another org's center, 5 too old, 6 no inner account,
        // 7 no transaction handling bill.
        String rows = "[{\"bizdate\":\"" + day(0) + "\",\"currency\":1,\"debitamount\":\"1500000\",\"oppunit\":\"A\"},"
                + "{\"bizdate\":\"" + day(-5) + "\",\"debitamount\":\"1200000\",\"oppunit\":\"B\"}]";
        // Amounts come out as strings, and currency appears only on row 2, the only one seeded
        // with it.
        assertTrue(out.endsWith("entryentity = " + rows + "\n"), out);
        // Refresh reloads the same two rows and puts its success message first.
        out = run("click btn_refresh", "show entryentity");
        assertTrue(out.startsWith("success: 刷新成功\nentryentity = " + rows), out);
    }
}
