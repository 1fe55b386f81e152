/*
 * Runs BalanceUpdatePlugin on T_Bei_BankBalance through the balance script command and reads the
 * rows back by SQL. The tests check how after and rollback recompute the rows and which ids are
 * sent to tmc.innerbal_queue.
 */
package kd.tmc.ifm.formplugin.balance;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;

class BalanceUpdatePluginTest extends HostTestBase {
    /**
     * Prefix of the balance command; the action and the row ids are appended to it.
     */
    private static final String PLUGIN = "balance kd.tmc.ifm.formplugin.balance.BalanceUpdatePlugin T_Bei_BankBalance ";

    @BeforeEach
    void seed() {
        BalanceFixture.seed();
        // 1000 frozen on account 301 from 12-04 on.
        run("data ifm_accountfrozen {\"id\":901,\"account\":301,\"billstatus\":\"C\",\"applydate\":\"2026-12-04\",\"totalfrozenamount\":1000}");
    }

    @Test
    void updateChainsTheDaysOfAnAccountAndPublishesTheIds() {
        String out = run(PLUGIN + "after 1,2,3",
                "sql SELECT FId, FEndDate, FLstBalance, FAmount, FValiBalance, FFreezeBalance FROM T_Bei_BankBalance WHERE FId < 4 ORDER BY FId");
        assertTrue(out.contains("mq tmc/tmc.innerbal_queue: [1,2,3]"), out);
        // Each day takes the previous amount and adds credit less debit: 0+1000-200=800,
        // 800+500-100=1200, 1200+0-300=900. Each day ends at the next day's business date, and
        // only row 3, after the freeze starts, has 1000 frozen and 0 available.
        assertTrue(out.contains("{\"FID\":1,\"FENDDATE\":\"2026-12-03\",\"FLSTBALANCE\":\"0\",\"FAMOUNT\":\"800\",\"FVALIBALANCE\":\"800\",\"FFREEZEBALANCE\":\"0\"},"
                + "{\"FID\":2,\"FENDDATE\":\"2026-12-05\",\"FLSTBALANCE\":\"800\",\"FAMOUNT\":\"1200\",\"FVALIBALANCE\":\"1200\",\"FFREEZEBALANCE\":\"0\"},"
                + "{\"FID\":3,\"FENDDATE\":\"9999-12-31\",\"FLSTBALANCE\":\"1200\",\"FAMOUNT\":\"900\",\"FVALIBALANCE\":\"0\",\"FFREEZEBALANCE\":\"1000\"}"), out);
    }

    @Test
    void aNewDayBetweenTwoEndsThePreviousOneAndRunsToTheNext() {
        run(PLUGIN + "after 1,2,3", "sql INSERT INTO T_Bei_BankBalance (FId, FAccountBankId, FCurrencyId, FBizDate, FCreditAmount)"
                + " VALUES (5, 401, 1, DATE '2026-12-02', 50)");
        String out = run(PLUGIN + "after 5",
                "sql SELECT FId, FEndDate, FLstBalance, FAmount FROM T_Bei_BankBalance WHERE FId IN (1, 5) ORDER BY FId");
        // Row 5 falls between rows 1 and 2, so row 1 now ends at row 5's date; row 5 starts from
        // 800, adds 50 to reach 850 and ends where row 2 begins.
        assertTrue(out.contains("[{\"FID\":1,\"FENDDATE\":\"2026-12-02\",\"FLSTBALANCE\":\"0\",\"FAMOUNT\":\"800\"},"
                + "{\"FID\":5,\"FENDDATE\":\"2026-12-03\",\"FLSTBALANCE\":\"800\",\"FAMOUNT\":\"850\"}]"), out);
    }

    @Test
    void rollbackRecomputesOnlyTheAmountAndTheAvailableBalance() {
        run(PLUGIN + "after 1,2,3", "sql UPDATE T_Bei_BankBalance SET FDebitAmount = 150, FLstBalance = 700 WHERE FId = 3");
        String out = run(PLUGIN + "rollback 3",
                "sql SELECT FEndDate, FLstBalance, FAmount, FValiBalance, FFreezeBalance FROM T_Bei_BankBalance WHERE FId = 3");
        assertTrue(out.contains("mq tmc/tmc.innerbal_queue: [3]"), out);
        // The end date and the edited previous balance 700 stay, and the amount becomes 700 - 150
        // = 550.
        assertTrue(out.contains("[{\"FENDDATE\":\"9999-12-31\",\"FLSTBALANCE\":\"700\",\"FAMOUNT\":\"550\",\"FVALIBALANCE\":\"0\","
                + "\"FFREEZEBALANCE\":\"1000\"}]"), out);
    }
}
