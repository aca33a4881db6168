// Stand-in for the base tax library's declaration helper: the filing period type of a date range.
package kd.taxc.bdtaxr.common.util;

import java.util.Date;

import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareUtils {

    /** "ajsb" (quarterly) for a range of three months or more, else "aysb" (monthly). */
    public static String convertDate2DeadLine(Date start, Date end) {
        return DateUtils.getMonthDiff(start, end) >= 3 ? "ajsb" : "aysb";
    }
}
