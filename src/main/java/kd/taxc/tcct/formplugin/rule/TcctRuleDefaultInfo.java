/*
 * Holds fixed descriptions of consumption-tax fetch rules. Each RuleEntry constant pairs an item
 * type with a metadata suffix, a localized title, a quantity flag and a rule code. An instance
 * groups a type, a tax type and a list of entries, built through chained setters. Titles come from
 * getTitle while the constants are initialized, and the static block fills the shared
 * quantityFieldName list.
 */
package kd.taxc.tcct.formplugin.rule;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public class TcctRuleDefaultInfo {
    /**
     * Static list that the static block fills with ten field names, quantity fields as well as
     * amount fields. It is shared and can be changed.
     */
    protected final static List<String> quantityFieldName = new ArrayList<>(16);
    
    /**
     * Gives a title only for the exact item-type and suffix pairs used by the constants below. For
     * example, ("sale_amount","1") returns the sales-amount title, while ("sale_amount","2") falls
     * through to an empty string. A null itemType throws NullPointerException.
     */
    private static String getTitle(String itemType, String suffix) {
        if (itemType.equals("sale_amount") && suffix.equals("1")) {
            return ResManager.loadKDString("销售额取数规则", "TcctRuleDefaultInfo_0", "taxc-tcct", new Object[0]);
        } else if (itemType.equals("sale_quantity") && suffix.equals("2")) {
            return ResManager.loadKDString("销售数量取数规则", "TcctRuleDefaultInfo_1", "taxc-tcct", new Object[0]);
        } else if (itemType.equals("reduction_amount") && suffix.equals("1")) {
            return ResManager.loadKDString("减免额取数规则", "TcctRuleDefaultInfo_2", "taxc-tcct", new Object[0]);
        } else if (itemType.equals("reduction_quantity") && suffix.equals("2")) {
            return ResManager.loadKDString("减免数量取数规则", "TcctRuleDefaultInfo_3", "taxc-tcct", new Object[0]);
        } else if (itemType.equals("diff_dqshwtjg") && suffix.equals("1")) {
            return ResManager.loadKDString("当期收回委托加工已纳税款取数规则", "TcctRuleDefaultInfo_4", "taxc-tcct", new Object[0]);
        } else if (itemType.equals("diff_dqzykcwtjg") && suffix.equals("2")) {
            return ResManager.loadKDString("当期准予扣除委托加工已纳税款取数规则", "TcctRuleDefaultInfo_5", "taxc-tcct", new Object[0]);
        } else if (itemType.equals("diff_dqgjys") && suffix.equals("3")) {
            return ResManager.loadKDString("当期购进应税消费品买价取数规则", "TcctRuleDefaultInfo_6", "taxc-tcct", new Object[0]);
        } else if (itemType.equals("diff_dqzykcwg") && suffix.equals("4")) {
            return ResManager.loadKDString("当期准予扣除外购应税消费品买价取数规则", "TcctRuleDefaultInfo_7", "taxc-tcct", new Object[0]);
        }
        return "";
    }
    
    /**
     * Suffixes restart within each group: amount items use "1", quantity items "2", and the four
     * deduction items "1" to "4". Only XSSL and JMSL set the quantity flag to true.
     */
    public static final RuleEntry XSE = new RuleEntry("sale_amount", "1", getTitle("sale_amount", "1"),false,"CCT-RULE-INCOME-M-0001");
    public static final RuleEntry XSSL = new RuleEntry("sale_quantity", "2", getTitle("sale_quantity", "2"),true,"CCT-RULE-INCOME-Q-0001");
    public static final RuleEntry JME  = new RuleEntry("reduction_amount", "1", getTitle("reduction_amount", "1"),false,"CCT-RULE-RELIEFS-M-0001");
    public static final RuleEntry JMSL = new RuleEntry("reduction_quantity", "2", getTitle("reduction_quantity", "2"),true,"CCT-RULE-RELIEFS-Q-0001");
    public static final RuleEntry DQSHWTJG  = new RuleEntry("diff_dqshwtjg", "1", getTitle("diff_dqshwtjg", "1"),false,"CCT-RULE-DEDUCT-M-0003");
    public static final RuleEntry DQZYKCWTJG = new RuleEntry("diff_dqzykcwtjg", "2", getTitle("diff_dqzykcwtjg", "2"),false,"CCT-RULE-DEDUCT-M-0004");
    public static final RuleEntry DQGJYS  = new RuleEntry("diff_dqgjys", "3", getTitle("diff_dqgjys", "3"),false,"CCT-RULE-DEDUCT-M-0001");
    public static final RuleEntry DQZYKCWG  = new RuleEntry("diff_dqzykcwg", "4", getTitle("diff_dqzykcwg", "4"),false,"CCT-RULE-DEDUCT-M-0002");

    private String type;
    private String taxType;
    /**
     * Entries kept in the order they are added. getEntrys returns this list itself, so changes
     * made through it show up here.
     */
    private List<RuleEntry> entrys = new ArrayList<>(4);
    
    static {
        // Runs after the RuleEntry constants because it comes after them in the source; getTitle
        // doesn't depend on this list.
        quantityFieldName.addAll(Lists.newArrayList("beginqty", "debitqty", "creditqty", "endqty", "quantity", "salequantity","debitamount","creditamount","openingamount","closingamount"));
    }
    
    public String getType() {
        return type;
    }
    
    /**
     * Setters return this so a config can be built in one expression, e.g. new
     * TcctRuleDefaultInfo().setType(t).setTaxType(x).addEntry(XSE).
     */
    public TcctRuleDefaultInfo setType(String type) {
        this.type = type;
        return this;
    }
    
    public String getTaxType() {
        return taxType;
    }
    
    public TcctRuleDefaultInfo setTaxType(String taxType) {
        this.taxType = taxType;
        return this;
    }
    
    public List<RuleEntry> getEntrys() {
        return entrys;
    }
    
    public TcctRuleDefaultInfo addEntry(RuleEntry entry) {
        this.entrys.add(entry);
        return this;
    }
    
    /**
     * Fields are set only in the constructor and read only through getters, so an entry doesn't
     * change after it is created.
     */
    public static class RuleEntry {
        private String itemType;
        private String metadataSuffx;
        private String title;
        private boolean isQuantity = false;
        private String ruleCode;
        
        /**
         * Argument order is item type, metadata suffix, title, quantity flag, rule code. This
         * order matches every constant above.
         */
        public RuleEntry(String itemType, String metadataSuffx, String title, boolean isQuantity,String ruleCode) {
            this.itemType = itemType;
            this.metadataSuffx = metadataSuffx;
            this.title = title;
            this.isQuantity = isQuantity;
            this.ruleCode = ruleCode;
        }
        
        public String getItemType() {
            return itemType;
        }
        
        public String getMetadataSuffx() {
            return metadataSuffx;
        }
        
        public String getTitle() {
            return title;
        }
        
        public boolean isQuantity() {
            return isQuantity;
        }
        
        public String getRuleCode() {
            return ruleCode;
        }
    }
}
