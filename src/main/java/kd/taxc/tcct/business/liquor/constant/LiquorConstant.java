/*
 * Holds the entity name of the liquor price monitor bill as a shared constant.
 */
package kd.taxc.tcct.business.liquor.constant;

public class LiquorConstant {

    public final static String PRICE_MONITOR = "tcct_pricemonitorbill";

}
