/*
 * Holds the entity name and group id for the sales rule settings, and maps each rule entry key to
 * a localized label. A static block fills the lists once when the class loads, and getJsList picks
 * one of them by type code.
 */
package kd.taxc.tcct.business.setting.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class TcctSbxRuleService {

    public final static String TCCT_SBXGZ = "tcct_sbxrule";

    public static final String GROUP_ID = "2210365951034081280";

    //全部取数规则
    public static final List<String> FHJS_LIST = new ArrayList<>(16);
    //销售额取数规则
    public static final List<String> CJJS_LIST = new ArrayList<>(16);
    //销售数量取数规则
    public static final List<String> CLJS_LIST = new ArrayList<>(16);

    public static final Map<String, String> RULE_TYPE_MAP = new HashMap<>(16);

    static {
        RULE_TYPE_MAP.put("entryentity",ResManager.loadKDString("销售额取数规则", "TcctSbxRuleService_0", "taxt-tcct", new Object[0]));
        RULE_TYPE_MAP.put("entryentity1",ResManager.loadKDString("销售数量取数规则", "TcctSbxRuleService_1", "taxt-tcct", new Object[0]));
        FHJS_LIST.addAll(RULE_TYPE_MAP.keySet());
        CJJS_LIST.add("entryentity");
        CLJS_LIST.add("entryentity1");

    }


    /**
     * Type "1" gives both keys, "2" only entryentity1 and "3" only entryentity. Any other code
     * gives a new empty list, and a null type throws NullPointerException from the String switch.
     */
    public static List<String> getJsList(String type){
        switch (type){
            case "1":
                return FHJS_LIST;
            case "2":
                return CLJS_LIST;
            case "3":
                return CJJS_LIST;
        }
        return new ArrayList<>();
    }

}
