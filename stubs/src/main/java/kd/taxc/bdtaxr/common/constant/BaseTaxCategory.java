// Stand-in for the base tax library's ids of the base tax categories (consumption tax and its surcharges).
package kd.taxc.bdtaxr.common.constant;

public class BaseTaxCategory {

    /** Consumption tax (xfs). */
    public static final Long XFS = 1L;
    /** Urban maintenance and construction tax (cswhjss). */
    public static final Long CSWHJSS = 2L;
    /** Education surcharge (jyffj). */
    public static final Long JYFFJ = 3L;
    /** Local education surcharge (dfjyffj). */
    public static final Long DFJYFFJ = 4L;
}
