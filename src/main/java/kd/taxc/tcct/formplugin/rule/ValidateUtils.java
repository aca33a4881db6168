/*
 * Finds duplicate entry rows within tax rule configurations and reports each duplicate pair as an
 * error map. validate walks the enabled rules and asks TcctRuleDefaultEnum which entry collections
 * the rule's type and its tax item's taxable type define. It hands each collection's suffix and
 * title to checkInOneRule, which compares every pair of rows through compareAccounting.
 * compareAccounting appends a message map when the setting fields match, and callers read each map
 * by KEY_TYPE, KEY_RULE and KEY_MSG.
 */
package kd.taxc.tcct.formplugin.rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

public class ValidateUtils {
    public static final String KEY_TYPE = "type";
    public static final String KEY_RULE = "rule";
    public static final String KEY_MSG = "msg";

    public static final String ENTRYENTITY = "entryentity";

    /**
     * Two rows are duplicates when these fields are equal; each name gets the entry suffix
     * appended before lookup.
     */
    private static String[] FIELDS_SETTING = new String[]{"bizname", "table", "amountfield", "datadirection", "filtercondition"};

    /**
     * A later row must have all of these filled before it is compared. Absolute and datatype are
     * required here but not compared, so rows that differ only in them still count as duplicates.
     */
    private static String[] FIELDS_NONULL = new String[]{"bizname", "table", "amountfield", "datadirection", "absolute", "datatype"};

    /**
     * The localized pattern takes the entry title, then the earlier and the later 1-based row
     * number.
     */
    private static String getErrorFormatAccounting() {
        return ResManager.loadKDString("【%1$s第%2$s行和第%3$s行重复，请勿重复配置】", "ValidateUtils_2", "taxc-tcct", new Object[0]);
    }


    /**
     * Rules are checked one at a time, never against each other, and a disabled rule adds nothing;
     * with no duplicates the result is an empty list.
     */
    public static List<Map<String, Object>> validate(List<DynamicObject> currentRuleList) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (int i = 0; i < currentRuleList.size(); i++) {
            DynamicObject currentRule = currentRuleList.get(i);
            if (currentRule.getBoolean("enable")) {
                String taxabletype = currentRule.getDynamicObject("taxitem")
                        .getString("taxabletype");
                String type = currentRule.getString("type");
                List<TcctRuleDefaultInfo.RuleEntry> entrys = TcctRuleDefaultEnum.getEntrys(type,
                        taxabletype);
                for (TcctRuleDefaultInfo.RuleEntry entry : entrys) {
                    result.addAll(checkInOneRule(currentRule, entry.getMetadataSuffx(), entry.getTitle()));
                }
            }
        }
        return result;
    }

    public static List<Map<String, Object>> checkInOneRule(DynamicObject rule, String suffix, String title) {
        List<Map<String, Object>> msgList = new ArrayList<>();
        // The collection name is entryentity plus the suffix, and its fields carry the same
        // suffix; for example, suffix 1 reads entryentity1 and its table1 field.
        DynamicObjectCollection entryentity = rule.getDynamicObjectCollection(ValidateUtils.ENTRYENTITY + suffix);
        // Each unordered pair is visited once: 4 rows give (1,2),(1,3),(1,4),(2,3),(2,4),(3,4),
        // six comparisons, and three identical rows yield three messages.
        for (int i = 0; i < entryentity.size(); i++) {
            for (int j = i + 1; j < entryentity.size(); j++) {
                DynamicObject row1 = entryentity.get(i);
                DynamicObject row2 = entryentity.get(j);

                // Zero-based indexes become 1-based row numbers for the message.
                compareAccounting(rule, msgList, row1, row2, i + 1, j + 1, suffix, title);

            }
        }
        return msgList;
    }

    private static void compareAccounting(DynamicObject rule, List<Map<String, Object>> msgList, DynamicObject row1, DynamicObject row2, int seq1, int seq2, String suffix, String title) {
        // an incomplete later row is not compared
        for (String s : FIELDS_NONULL) {
            if (row2.get(s + suffix) == null) {
                return;
            }
        }
        boolean equals = true;
        for (String field : FIELDS_SETTING) {
            String fieldWithSuffix = field + suffix;
            // A field left null matches only a field left null in the other row.
            if (!Objects.equals(row1.get(fieldWithSuffix), row2.get(fieldWithSuffix))) {
                equals = false;
                break;
            }
        }
        // equals is still true here only if all five setting fields matched.
        if (equals) {
            String msg = String.format(getErrorFormatAccounting(),
                    title,
                    seq1,
                    seq2);

            Map<String, Object> map = new HashMap<>();
            // The map also carries the rule object itself, so a caller can tell which rule the
            // message belongs to.
            map.put(KEY_TYPE, "error");
            map.put(KEY_RULE, rule);
            map.put(KEY_MSG, msg);
            msgList.add(map);
        }
    }


}
