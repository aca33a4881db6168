/*
 * Holds shared string keys and code values for the tax plugins, and builds fixed lists of tax item
 * numbers and levy stage codes in static initializer blocks when the class is loaded. Tax item
 * codes are grouped into production and wholesale lists, plus lists used for deduction. Only three
 * of those lists have getters.
 */
package kd.taxc.tcct.formplugin.constant;

import java.util.ArrayList;
import java.util.List;

public  class TcctConstants {
    
    public static final String APPID = "tcct";
    
    /**
     * Separator used to build map keys such as rate id, "_", calculation type in
     * CommonDynamicRowPluginUtil.queryMappingZspm.
     */
    public static final String LINK_STR = "_";

    /**
     * 历史规则常量前缀
     */
    public static final String TCCT_HISTORY_RULE_PREFIX = "tcct_history_rule_";
    public static final String TCCT_HISTORY_POLICE_PREFIX = "tcct_history_police_";


    /**
     *  属性名
     */
    public static final String DECLARETYPE = "declaretype";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    public static final String STARTDATE = "startdate";
    public static final String ENDDATE = "enddate";

    public static final String DEDUCT_RULE = "DEDUCT";


    /**
     * 纳税申报期
     */
    public static final String TAX_PERIOD_MONTH = "aysb";
    public static final String TAX_PERIOD_SEASON = "ajsb";

    /**
     * 税目编码
     */
    public static final String TAXITEM_NUMBER_JUANYAN = "001.001.000";//烟草　卷烟
    /**
     * This code shares the 001.001 prefix with the four cigarette item codes below it, but it
     * appears only in deductTaxItemJYList.
     */
    public static final String TAXITEM_NUMBER_JIALEIJUANYAN = "001.001.001";//烟草　卷烟 甲类卷烟
    public static final String TAXITEM_NUMBER_YILEIJUANYAN = "001.001.002";//烟草　卷烟 乙类卷烟
    public static final String TAXITEM_NUMBER_JIALEIJUANYAN_PF = "001.001.003";//烟草　卷烟 甲类卷烟 批发
    public static final String TAXITEM_NUMBER_YILEIJUANYAN_PF = "001.001.004";//烟草　卷烟 乙类卷烟 批发
    public static final String TAXITEM_NUMBER_XUEJIAYAN = "001.002.000";//烟草　雪茄
    public static final String TAXITEM_NUMBER_YANSI = "001.003.000";//烟草　烟丝

    //征收环节
    public static final String ZSHJ_SCXS = "001";//生产销售
    public static final String ZSHJ_JK = "002";//进口
    public static final String ZSHJ_WTJG = "003";//委托加工
    public static final String ZSHJ_PF = "004";//批发


    //申报表类型
    public static final String DECLARE_TYPE_XFS_YLSC = "xfs";
    public static final String DECLARE_TYPE_XFS_JYPF = "xfsjypf";

    /**
     * Filled in the first static block with the two cigarette grades, cigar and cut tobacco; it
     * holds neither the 001.001.000 code nor the wholesale codes.
     */
    private static final List<String> taxItemSCList = new ArrayList<>(4);
    private static final List<String> taxItemPFList = new ArrayList<>(4);

    /**
     * Starts with the same two cigarette grades as taxItemSCList; cigar and cut tobacco are left
     * out.
     */
    private static final List<String> deductTaxItemSCList = new ArrayList<>(4);//只含甲类、乙类卷烟
    private static final List<String> deductTaxItemJYList = new ArrayList<>(4);

    static {
        taxItemSCList.add(TAXITEM_NUMBER_JIALEIJUANYAN);
        taxItemSCList.add(TAXITEM_NUMBER_YILEIJUANYAN);
        taxItemSCList.add(TAXITEM_NUMBER_XUEJIAYAN);
        taxItemSCList.add(TAXITEM_NUMBER_YANSI);

        deductTaxItemSCList.add(TAXITEM_NUMBER_JIALEIJUANYAN);
        deductTaxItemSCList.add(TAXITEM_NUMBER_YILEIJUANYAN);

        taxItemPFList.add(TAXITEM_NUMBER_JIALEIJUANYAN_PF);
        taxItemPFList.add(TAXITEM_NUMBER_YILEIJUANYAN_PF);


        // This list gets five codes: both grades, both wholesale codes and the 001.001.000 code.
        deductTaxItemJYList.add(TAXITEM_NUMBER_JIALEIJUANYAN);
        deductTaxItemJYList.add(TAXITEM_NUMBER_YILEIJUANYAN);
        deductTaxItemJYList.add(TAXITEM_NUMBER_JIALEIJUANYAN_PF);
        deductTaxItemJYList.add(TAXITEM_NUMBER_YILEIJUANYAN_PF);
        deductTaxItemJYList.add(TAXITEM_NUMBER_JUANYAN);

    }

    /**
     * Each of the three getters returns the shared static list itself, so a change made by any
     * caller is seen by every later caller.
     */
    public static List<String> getTaxItemSCList(){
        return taxItemSCList;
    }

    public static List<String> getTaxItemPFList(){
        return taxItemPFList;
    }

    public static List<String> getDeductTaxItemSCList(){
        return deductTaxItemSCList;
    }

    /**
     * Filled in the second static block: the production-side list gets stage codes 001 to 003, and
     * the wholesale list gets only 004.
     */
    private static final List<String> zshjSCList = new ArrayList<>(4);
    private static final List<String> zshjPFList = new ArrayList<>(4);



    static {
        zshjSCList.add(ZSHJ_SCXS);
        zshjSCList.add(ZSHJ_JK);
        zshjSCList.add(ZSHJ_WTJG);

        zshjPFList.add(ZSHJ_PF);
    }

    /**
     * Holds the two quantity field keys, filled in the static block below.
     */
    private static final List<String> rule_sl_types = new ArrayList<>(4);

    static{
        rule_sl_types.add("sale_quantity");//销售数量

        rule_sl_types.add("reduction_quantity");//减除数量
    }

    /**
     * Holds four declaration type strings, including "xfs", which has the same value as
     * DECLARE_TYPE_XFS_YLSC.
     */
    private static final List<String> show_deduct_declaretypes = new ArrayList<>(4);

    static{

        show_deduct_declaretypes.add("xfs");
        show_deduct_declaretypes.add("xfsjl");
        show_deduct_declaretypes.add("xfscpy");
        show_deduct_declaretypes.add("xfsqt");

    }
}
