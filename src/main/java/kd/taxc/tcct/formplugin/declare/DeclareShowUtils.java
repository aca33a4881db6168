/*
 * Holds string keys for the declaration display forms: an org parameter name, four tab page keys,
 * the period start and end keys, and the org field key.
 */
package kd.taxc.tcct.formplugin.declare;

public class DeclareShowUtils {

    public static final String PARA_ORG = "orgid";
    public static final String TABPAGEAP1 = "tabpageap1";
    public static final String TABPAGEAP2 = "tabpageap2";
    public static final String TABPAGEAP3 = "tabpageap3";
    public static final String TABPAGEAP4 = "tabpageap4";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    //组织
    public static final String ORG    = "org";

}
