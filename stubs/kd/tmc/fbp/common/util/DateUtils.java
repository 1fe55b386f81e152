// Replacement of the common treasury layer: date formatting and arithmetic (days, calendar parts, y/m/d terms between dates).
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.tmc.fbp.common.helper.TermHelper;

public class DateUtils {
    private static final long DAY = 24L * 3600 * 1000;

    /** The day at 00:00. */
    public static Date truncateDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    /** The date the given number of days later (earlier when negative). */
    public static Date getNextDay(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** The days from begin to end counting both ends: the same day gives 1, the next day 2. */
    public static int getDiffDays(Date begin, Date end) {
        return (int) Math.round((truncateDate(end).getTime() - truncateDate(begin).getTime()) / (double) DAY) + 1;
    }

    /** The date in the pattern; null for no date. */
    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The text read in the pattern; null for no text. */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("date " + text, e);
        }
    }

    public static int getYear(Date date) {
        return field(date, Calendar.YEAR);
    }

    /** The month, 1 to 12. */
    public static int getMonth(Date date) {
        return field(date, Calendar.MONTH) + 1;
    }

    public static int getDay(Date date) {
        return field(date, Calendar.DAY_OF_MONTH);
    }

    private static int field(Date date, int field) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(field);
    }

    /**
     * The term from begin to end as TermHelper writes it ("1y2m3d"): the whole months first, then the days
     * left, so that TermHelper.getDateByTerm(term, begin) gives end again.
     */
    public static String getDiff_ymd(Date begin, Date end) {
        Date from = truncateDate(begin);
        Date to = truncateDate(end);
        int months = (getYear(to) - getYear(from)) * 12 + getMonth(to) - getMonth(from);
        while (months > 0 && TermHelper.addMonths(from, months).after(to)) {
            months--;
        }
        int days = getDiffDays(TermHelper.addMonths(from, Math.max(months, 0)), to) - 1;
        return TermHelper.toTerm(Math.max(months, 0) / 12, Math.max(months, 0) % 12, days);
    }

    /** The day of the date at 00:00:00 (start) or at 23:59:59 (end). */
    public static Date getDataFormat(Date date, boolean start) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, start ? 0 : 23);
        c.set(Calendar.MINUTE, start ? 0 : 59);
        c.set(Calendar.SECOND, start ? 0 : 59);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The date the given number of months earlier. */
    public static Date getLastMonth(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, -months);
        return c.getTime();
    }

    /** Whether both dates fall on the same calendar day. */
    public static boolean isSameDay(Date a, Date b) {
        return a != null && b != null && truncateDate(a).equals(truncateDate(b));
    }
}
