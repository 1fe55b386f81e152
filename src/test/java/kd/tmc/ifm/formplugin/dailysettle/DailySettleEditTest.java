/*
 * Exercises the daily settlement dialog. It defaults settle center, business date and accept date,
 * and keeps accept date, day count and operation type consistent. On OK it refuses without a
 * center, asks for confirmation about pending bills or an interest overlap, or runs the
 * dailysettle operation and closes. Each test starts from the shared inner loan seed with user 1
 * in org 100.
 */
package kd.tmc.ifm.formplugin.dailysettle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;
import kd.tmc.ifm.InnerLoanSeed;

class DailySettleEditTest extends HostTestBase {
    @BeforeEach
    void seed() {
        run(InnerLoanSeed.BASE);
        run("user 1 org 100");
    }

    @Test
    void defaultsAndDatesDaysDirectionKeptConsistent() {
        // Days is the distance between business date and accept date either way: days 3 moves the
        // accept date three days forward, an accept date nine days forward yields days 9, and one
        // three days before the business date gives days 3 with operation type B.
        String out = run("open ifm_dailysettle", "show", "f7 settlecenter", "set days 3", "show acceptdate",
                "set acceptdate 2024-03-10", "show days", "set acceptdate 2024-02-27", "show");
        assertTrue(out.contains("{\"settlecenter\":10,\"days\":\"1\",\"operatetype\":\"A\",\"bizdate\":\"2024-03-01\",\"acceptdate\":\"2024-03-02\"}"), out);
        assertTrue(out.contains("f7 settlecenter: [id in [10]] -> bd_finorginfo [10]"), out);
        assertTrue(out.contains("acceptdate = \"2024-03-04\"\ndays = \"9\"\n"), out);
        assertTrue(out.endsWith("\"days\":\"3\",\"operatetype\":\"B\",\"bizdate\":\"2024-03-01\",\"acceptdate\":\"2024-02-27\"}\n"), out);
        // Center 11 brings its own business date, and the accept date is again one day after it.
        out = run("set settlecenter 11", "show");
        assertTrue(out.contains("\"bizdate\":\"2024-05-01\",\"acceptdate\":\"2024-05-02\""), out);
    }

    @Test
    void okChecksConfirmsAndRunsDailySettle() {
        // Bills 92 and 95 are dated after the default accept date and stay out of the counts,
        // leaving one item of each kind; interest bill 93 falls inside the range checked once the
        // accept date is moved back.
        run("data ifm_accountacceptancebill {\"id\":90,\"billno\":\"AA-90\",\"company\":{\"name\":\"Sub A\"},\"bank\":{\"id\":10},\"businessstatus\":\"A\"}",
                "data ifm_bizdealbill [{\"id\":91,\"billno\":\"BD-91\",\"org\":101,\"settlecenter\":10,\"businessstatus\":\"A\",\"applidate\":\"2024-03-01\"},"
                        + "{\"id\":92,\"org\":101,\"settlecenter\":10,\"businessstatus\":\"A\",\"applidate\":\"2024-03-05\"}]",
                "data ifm_inneracct {\"id\":20,\"bank\":{\"id\":10}}",
                "data ifm_payacceptancebill [{\"id\":94,\"billno\":\"PA-94\",\"org\":101,\"payeracctbank\":20,\"bizstatus\":\"A\","
                        + "\"bizdate\":\"2024-03-01\"},{\"id\":95,\"org\":101,\"payeracctbank\":20,\"bizstatus\":\"A\",\"bizdate\":\"2024-03-05\"}]",
                "data ifm_currentintbill {\"id\":93,\"settlecenter\":10,\"begindate\":\"2024-02-28\",\"interestday\":\"2024-02-29\"}");
        // Answering no ends the callback without running the operation, so the output ends with
        // the question.
        String out = run("open ifm_dailysettle", "click btnok", "answer no");
        assertTrue(out.endsWith("confirm DAILY_SETTLE_CALLBACK: 存在未受理的内部账户账户1个【Sub A:AA-90】；"
                + "业务日期小于等于当前受理日期的未受理结算单据1条【Sub A:PA-94】；"
                + "申请日期小于等于当前受理日期的未受理贷款单据1条【Sub A:BD-91】；请问是否继续？\n"), out);
        // With the accept date before the business date, only the interest range warning is asked;
        // answered yes, the operation runs with that date and the form closes.
        out = run("set acceptdate 2024-02-27", "click btnok", "answer yes");
        assertTrue(out.endsWith("confirm DAILY_SETTLE_CALLBACK: 【2024-02-27~2024-03-01】时间范围内存在存款结息的业务，请问是否继续？"
                + "注：如若发生历史业务补录，请检查存款结息是否需要重新计算。\n"
                + "op dailysettle: success [3] {acceptdate=2024-02-27}\nmessage: 反日结操作成功。\nclose ifm_dailysettle\n"), out);
    }

    @Test
    void okWithoutCenterIsRefusedAndCleanCenterSettlesAtOnce() {
        // Clearing the center stops OK with an error before any check; center 11 has no pending
        // items, so the operation runs without a question.
        assertEquals("error: 请选择一个要操作的结算中心\n", run("open ifm_dailysettle", "set settlecenter null", "click btnok"));
        assertEquals("op dailysettle: success [4] {acceptdate=2024-05-02}\nmessage: 日结操作成功。\nclose ifm_dailysettle\n",
                run("set settlecenter 11", "click btnok"));
    }
}
