// Stand-in for the base tax library's date helpers: formats, parsing, month/season/year bounds, month arithmetic.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DateUtils {

    public static final String YYYYMMDD_CHINESE = "yyyy年M月d日";

    private static final String[] ANY_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd",
            YYYYMMDD_CHINESE, "yyyy-MM"};

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String formatMonth(Date date) {
        return format(date, "yyyy-MM");
    }

    /** "yyyy-MM-dd" (a trailing time part is ignored); null for a blank text. */
    public static Date stringToDate(String text) {
        return stringToDate(text, "yyyy-MM-dd");
    }

    public static Date stringToDate2(String text) {
        return stringToDate(text, "yyyy-MM-dd");
    }

    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date of pattern " + pattern + ": " + text, e);
        }
    }

    /** Tries the usual patterns; the first that reads the whole text wins. */
    public static Date stringToDateInAnyFormat(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        for (String pattern : ANY_FORMATS) {
            ParsePosition pos = new ParsePosition(0);
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            Date date = format.parse(value, pos);
            if (date != null && pos.getIndex() == value.length()) {
                return date;
            }
        }
        throw new IllegalArgumentException("Not a date: " + text);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    /** The day at 00:00 of the given year, month (0-based) and day (0 = the month's last day). */
    private static Date day(int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, 1);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth == 0 ? c.getActualMaximum(Calendar.DAY_OF_MONTH) : dayOfMonth);
        return c.getTime();
    }

    private static Calendar cal(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    public static Date getFirstDateOfMonth(Date date) {
        Calendar c = cal(date);
        return day(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
    }

    public static Date getLastDateOfMonth(Date date) {
        Calendar c = cal(date);
        return day(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 0);
    }

    public static Date getLastDateOfMonth1(Date date) {
        return getLastDateOfMonth(date);
    }

    public static Date getLastDateOfMonth2(Date date) {
        return getLastDateOfMonth(date);
    }

    public static Date getFirstDateOfSeason(Date date) {
        Calendar c = cal(date);
        return day(c.get(Calendar.YEAR), c.get(Calendar.MONTH) / 3 * 3, 1);
    }

    public static Date getLastDateOfSeason(Date date) {
        Calendar c = cal(date);
        return day(c.get(Calendar.YEAR), c.get(Calendar.MONTH) / 3 * 3 + 2, 0);
    }

    public static Date getFirstDateOfYear(Date date) {
        return day(cal(date).get(Calendar.YEAR), Calendar.JANUARY, 1);
    }

    public static Date getLastDateOfYear(Date date) {
        return day(cal(date).get(Calendar.YEAR), Calendar.DECEMBER, 0);
    }

    /** The first day of the previous month, formatted. */
    public static String getLastMonthFirstDateStr(String pattern) {
        return format(getFirstDateOfMonth(addMonth(new Date(), -1)), pattern);
    }

    public static int getYearOfDate(Date date) {
        return cal(date).get(Calendar.YEAR);
    }

    /** 1..12. */
    public static int getMonthOfDate(Date date) {
        return cal(date).get(Calendar.MONTH) + 1;
    }

    /** Inclusive month count: a month gives 1, a quarter 3. */
    public static int getMonthDiff(Date start, Date end) {
        Calendar s = cal(start);
        Calendar e = cal(end);
        return (e.get(Calendar.YEAR) - s.get(Calendar.YEAR)) * 12 + e.get(Calendar.MONTH) - s.get(Calendar.MONTH) + 1;
    }

    /** start <= date <= end, a null bound being open. */
    public static boolean isEffectiveDate(Date date, Date start, Date end) {
        return date != null && (start == null || !date.before(start)) && (end == null || !date.after(end));
    }

    /** The whole month ("month") or quarter ("season") containing the date: keys "startdate", "enddate". */
    public static Map<String, Date> getDateRange(String type, Date date) {
        Map<String, Date> range = new HashMap<>(2);
        boolean season = "season".equals(type);
        range.put("startdate", season ? getFirstDateOfSeason(date) : getFirstDateOfMonth(date));
        range.put("enddate", season ? getLastDateOfSeason(date) : getLastDateOfMonth(date));
        return range;
    }
}
