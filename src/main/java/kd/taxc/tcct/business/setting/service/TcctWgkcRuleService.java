/*
 * Defines the entity name, group id and entry keys for the purchased consumption-goods deduction
 * rules, and gives each key a localized label. The static block sorts the six keys into three
 * lists: all keys, the three quantity keys and the three purchase-price keys. getJsList returns
 * one of these lists by type code.
 */
package kd.taxc.tcct.business.setting.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 消费品外购扣除申报规则
 */
public class TcctWgkcRuleService {

    public final static String TCCT_WGKCRULE = "tcct_wgkcrule";

    public static final String GROUP_ID = "2210366289833181184";

    public static final Map<String, String> RULE_TYPE_MAP = new HashMap<>(16);

    //全部规则
    public static final List<String> FHJS_LIST = new ArrayList<>(16);
    //数量类规则
    public static final List<String> CJJS_LIST = new ArrayList<>(16);
    //买价类规则
    public static final List<String> CLJS_LIST = new ArrayList<>(16);

    static {
        RULE_TYPE_MAP.put("entryentity",ResManager.loadKDString("本期购进应税消费品买价", "TcctWgkcRuleService_0", "taxt-tcct", new Object[0]));
        RULE_TYPE_MAP.put("entryentity1",ResManager.loadKDString("本期购进应税消费品数量", "TcctWgkcRuleService_1", "taxt-tcct", new Object[0]));
        RULE_TYPE_MAP.put("entryentity11",ResManager.loadKDString("本期领用准予扣除外购应税消费品买价", "TcctWgkcRuleService_2", "taxt-tcct", new Object[0]));
        RULE_TYPE_MAP.put("entryentity12",ResManager.loadKDString("本期领用准予扣除外购应税消费品数量", "TcctWgkcRuleService_3", "taxt-tcct", new Object[0]));
        RULE_TYPE_MAP.put("entryentity13",ResManager.loadKDString("本期领用不准予扣除外购应税消费品买价", "TcctWgkcRuleService_4", "taxt-tcct", new Object[0]));
        RULE_TYPE_MAP.put("entryentity14",ResManager.loadKDString("本期领用不准予扣除外购应税消费品数量", "TcctWgkcRuleService_5", "taxt-tcct", new Object[0]));

        // FHJS_LIST is filled from the map's key set, so its order follows HashMap iteration
        // rather than the put order above.
        FHJS_LIST.addAll(RULE_TYPE_MAP.keySet());
        CJJS_LIST.addAll(Arrays.asList("entryentity1","entryentity12","entryentity14"));
        CLJS_LIST.addAll(Arrays.asList("entryentity","entryentity11","entryentity13"));
    }

    /**
     * Type "1" returns all six keys, "2" the quantity keys and "3" the price keys. Other codes get
     * a new empty list, and a null code throws NullPointerException. The lists returned are the
     * shared static ones, so a caller that changes them affects every later call.
     */
    public static List<String> getJsList(String type){
        switch (type){
            case "1":
                return FHJS_LIST;
            case "2":
                return CJJS_LIST;
            case "3":
                return CLJS_LIST;
        }
        return new ArrayList<>();
    }

}
