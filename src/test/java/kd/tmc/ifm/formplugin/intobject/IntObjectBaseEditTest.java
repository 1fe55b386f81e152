/*
 * Tests the interest object form: overdue interest settings, the tie between start date, last
 * interest date and opening principal, and progressive deposit rate bands. A band is a
 * depositint_entry row with a begin amount and an optional end. The tests check that an end
 * exceeds its begin and stays below the next row's end, that the next begin follows it, that only
 * the last band is open-ended once ten rows exist, and that at least two rows remain.
 */
package kd.tmc.ifm.formplugin.intobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.ifm.HostTestBase;

class IntObjectBaseEditTest extends HostTestBase {

    /** The bands as begin-end pairs, e.g. "0-100000,100000-". */
    private static String bands() {
        StringBuilder s = new StringBuilder();
        // An empty end is shown as nothing after the dash, marking the open last band.
        // toPlainString keeps 100000 out of exponent form.
        standin.Host.current().getModel().getEntryEntity("depositint_entry").forEach(r -> s.append(s.length() == 0 ? "" : ",")
                .append(r.getBigDecimal("depositamtbegin").toPlainString()).append('-')
                .append(r.get("depositamtend") == null ? "" : r.getBigDecimal("depositamtend").toPlainString()));
        return s.toString();
    }

    @Test
    void newObjectOverdueDatesAndProgressiveBands() {
        // Turning overdue interest on makes oversign and overpoints required, and turning it off
        // makes them optional and clears oversign. Choosing progression seeds two bands split at
        // 100000.
        String out = run("open ifm_intobject", "set iscaloverint true", "set interestway progression",
                "set startintdate 2024-03-01", "set lastintdate 2024-02-29", "show overint_entry",
                "show lastpreintdate", "set iscaloverint false", "show oversign");
        assertTrue(out.contains("mustinput false: oversign\nmustinput false: overpoints\nenable false: initaccum"), out);
        assertTrue(out.contains("mustinput true: oversign\nmustinput true: overpoints"), out);
        // The start date becomes the maximum of the last date. A last date one day before the
        // start enables the opening principal, and lastpreintdate copies the last date.
        assertTrue(out.contains("maxdate lastintdate: \"2024-03-01\"\nenable true: initaccum"), out);
        assertEquals("0-100000,100000-", bands());
        assertTrue(out.contains("overint_entry = [{\"depositbegin\":\"0\",\"depositend\":\"100000\"},{\"depositbegin\":\"100000\"}]"), out);
        assertTrue(out.contains("lastpreintdate = \"2024-02-29\""), out);
        assertTrue(out.contains("oversign = \"\""), out);
    }

    @Test
    void startDateBeforeLastDatePullsItBackAndLocksOpeningPrincipal() {
        // A last date after the new start date is pulled back to it, and with both dates equal the
        // opening principal is locked.
        String out = run("open ifm_intobject", "set lastintdate 2024-03-05", "set startintdate 2024-03-01", "show lastintdate");
        assertTrue(out.endsWith("enable false: initaccum\nmaxdate lastintdate: \"2024-03-01\"\nlastintdate = \"2024-03-01\"\n"), out);
    }

    @Test
    void bandEndEditsAreCheckedAndTheNextBeginFollows() {
        run("open ifm_intobject", "set interestway progression");
        // Row 1 begins at 100000, so an end of 50000 is refused. An end of 300000 on the last row
        // adds an open row from 300000.
        assertTrue(run("set depositamtend 50000 1").contains("tip: 金额范围结束必须大于金额范围起始。"));
        run("set depositamtend 300000 1");
        assertEquals("0-100000,100000-300000,300000-", bands());
        // Row 0's end must stay below row 1's end of 300000. The accepted 150000 becomes row 1's
        // begin.
        assertTrue(run("set depositamtend 300000 0").contains("tip: 金额范围结束必须小于下一行的金额范围结束。"));
        run("set depositamtend 150000 0");
        assertEquals("0-150000,150000-300000,300000-", bands());
        // Clearing row 0's end is kept, yet it blocks inserting a row, and the tip naming row 1
        // appears twice.
        String out = run("set depositamtend null 0", "op insertdepintentry");
        assertEquals("tip: 存款利率第1行的金额范围结束不能为空。\ntip: 存款利率第1行的金额范围结束不能为空。\n"
                + "op insertdepintentry: cancelled\n", out);
        assertEquals("0-,150000-300000,300000-", bands());
    }

    @Test
    void tenBandsAtMost() {
        run("open ifm_intobject", "set interestway progression");
        // Each end set on the open last row adds a row, so ends from 200000 to 900000 on rows 1 to
        // 8 leave ten rows, with index 9 open from 900000.
        for (int row = 1; row < 9; row++) {
            run("set depositamtend " + (row + 1) * 100000 + " " + row);
        }
        // Giving the tenth row an end is refused because the last band must stay open, and
        // inserting an eleventh row is refused.
        String out = run("set depositamtend 2000000 9", "op insertdepintentry");
        assertEquals("tip: 已满10行，最后一行的金额范围结束必须为空（无穷大）。\ntip: 金额范围最多10行。\n"
                + "op insertdepintentry: cancelled\n", out);
        assertTrue(bands().endsWith(",900000-"), bands());
    }

    @Test
    void deletedBandsKeepTheRangesJoinedAndTwoStay() {
        run("open ifm_intobject", "set interestway progression", "set depositamtend 200000 1",
                "set depositamtend 300000 2", "set depositamtend 400000 3");
        // Deleting row 1 (100000 to 200000) stretches row 0's end to 200000.
        run("delrow depositint_entry 1");
        assertEquals("0-200000,200000-300000,300000-400000,400000-", bands());
        // Deleting row 3 (300000 to 400000) pulls the following open row's begin back to 300000.
        run("delrow depositint_entry 3");
        assertEquals("0-200000,200000-300000,300000-", bands());
        // Deleting row 0 lets the next row begin at 0.
        run("delrow depositint_entry 0");
        assertEquals("0-300000,300000-", bands());
        // With two bands left, a further delete is refused.
        assertEquals("tip: 累进计息的金额范围至少保留2行。\n", run("delrow depositint_entry 0"));
    }
}
