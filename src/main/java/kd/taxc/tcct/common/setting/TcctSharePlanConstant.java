/*
 * Entity names and field keys of a share plan: header fields, its two entry collections ruleentity
 * and orgentity, dotted paths into their rows, and prebuilt strings for selecting a whole plan.
 */
package kd.taxc.tcct.common.setting;

public class TcctSharePlanConstant {

    public final static String TCCT_SHAREPLAN =  "tcct_shareplan";
    public final static String TCCT_SHAREPLAN_FORM =  "tcct_shareplan_form";
    public final static String ID =  "id";
    public final static String NUMBER =  "number";
    public final static String NAME =  "name";
    public final static String CREATEORG =  "createorg";
    public final static String CREATEORG_ID =  "createorg.id";
    public final static String CREATEORG_NAME =  "createorg.name";

    public final static String AUTOSHAR =  "autoshar";
    public final static String STATUS =  "status";
    public final static String CREATOR =  "creator";
    public final static String MODIFIER =  "modifier";
    public final static String ENABLE =  "enable";
    public final static String CREATETIME =  "createtime";
    public final static String MODIFYTIME =  "modifytime";
    public final static String MASTERID =  "masterid";
    public final static String RULEENTITY =  "ruleentity";
    public final static String ORGENTITY =  "orgentity";
    /**
     * Dotted keys reach a field inside an entry row or a referenced record; for example
     * ruleentity.rule.id is the id of the rule referenced by a ruleentity row.
     */
    public final static String RULEENTITY_SEQ =  "ruleentity.seq";
    public final static String RULEENTITY_RULE =  "ruleentity.rule";
    public final static String RULEENTITY_RULE_ID =  "ruleentity.rule.id";

    public final static String RULE =  "rule";
    public final static String RULE_ID =  "rule.id";
    public final static String ORGENTITY_SEQ =  "orgentity.seq";
    public final static String ORGENTITY_ORG =  "orgentity.org";
    public final static String ORGENTITY_ORG_ID =  "orgentity.org.id";
    public final static String ORG =  "org";
    public final static String ORG_ID =  "org.id";
    public final static String RULEADD =  "ruleadd";
    public final static String ORGADD =  "orgadd";
    public final static String RULEENTITY_NUMBER =  "ruleentity.rule.number";
    public final static String RULEENTITY_ENABLE =  "ruleentity.rule.enable";
    /**
     * Comma-separated select list covering the header fields plus both entry collections with
     * their seq and reference fields; any field left out of this string is not selected when the
     * list is used.
     */
    public final static String QUERYFIELD =  "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,ruleentity,orgentity,ruleentity.seq,ruleentity.rule,orgentity.seq,orgentity.org,createorg,autoshar,createorg.name";
    /**
     * Both entry collection keys joined by a comma, in the same form as QUERYFIELD.
     */
    public final static String ENTITY_KEY = "ruleentity,orgentity";

    public static final String PLANENTITY =  "planentity";

}
