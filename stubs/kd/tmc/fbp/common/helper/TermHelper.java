// Replacement of the common treasury layer: loan terms, written as years, months and days ("1y6m", "90d", "1y2m3d").
package kd.tmc.fbp.common.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TermHelper {
    private static final Pattern PART = Pattern.compile("(\\d+)\\s*([ymdYMD])");

    /** The end date of a term that starts on the given date: the years and months first, then the days. */
    public static Date getDateByTerm(String term, Date start) {
        int[] ymd = parse(term);
        Calendar c = Calendar.getInstance();
        c.setTime(addMonths(start, ymd[0] * 12 + ymd[1]));
        c.add(Calendar.DAY_OF_MONTH, ymd[2]);
        return c.getTime();
    }

    /** The end date of a y/m/d term counted from a base date. */
    public static Date getDateByBaseDate4ymd(String term, Date baseDate) {
        return getDateByTerm(term, baseDate);
    }

    public static Date addMonths(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /** The term text of years, months and days; the zero parts are left out ("0d" for none). */
    public static String toTerm(int years, int months, int days) {
        String term = (years > 0 ? years + "y" : "") + (months > 0 ? months + "m" : "") + (days > 0 ? days + "d" : "");
        return term.isEmpty() ? "0d" : term;
    }

    private static int[] parse(String term) {
        int[] ymd = new int[3];
        Matcher m = PART.matcher(term == null ? "" : term);
        while (m.find()) {
            ymd["ymd".indexOf(Character.toLowerCase(m.group(2).charAt(0)))] += Integer.parseInt(m.group(1));
        }
        return ymd;
    }

    /** Whole days from begin to end (end - begin). */
    public static int getDiffDays(Date begin, Date end) {
        return kd.tmc.fbp.common.util.DateUtils.getDiffDays(begin, end) - 1;
    }
}
