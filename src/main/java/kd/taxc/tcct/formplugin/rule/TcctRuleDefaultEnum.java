/*
 * Maps a rule type (sale, reduction or diff) and a taxable type to the default rule entries that
 * type needs. Each constant wraps one TcctRuleDefaultInfo built at class load. getEntrys scans the
 * constants in declaration order and returns a copy of the first match's entries.
 */
package kd.taxc.tcct.formplugin.rule;

import java.util.ArrayList;
import java.util.List;

/**
 * The rule entries that a rule type needs for a taxable type: "1" compound (amount and
 * quantity), "2" by quantity, "3" by amount. A null tax type serves every taxable type.
 */
public enum TcctRuleDefaultEnum {

    SALE_COMPOUND(new TcctRuleDefaultInfo().setType("sale").setTaxType("1")
            .addEntry(TcctRuleDefaultInfo.XSE).addEntry(TcctRuleDefaultInfo.XSSL)),
    SALE_QUANTITY(new TcctRuleDefaultInfo().setType("sale").setTaxType("2").addEntry(TcctRuleDefaultInfo.XSSL)),
    SALE_AMOUNT(new TcctRuleDefaultInfo().setType("sale").setTaxType("3").addEntry(TcctRuleDefaultInfo.XSE)),
    REDUCTION_COMPOUND(new TcctRuleDefaultInfo().setType("reduction").setTaxType("1")
            .addEntry(TcctRuleDefaultInfo.JME).addEntry(TcctRuleDefaultInfo.JMSL)),
    REDUCTION_QUANTITY(new TcctRuleDefaultInfo().setType("reduction").setTaxType("2").addEntry(TcctRuleDefaultInfo.JMSL)),
    REDUCTION_AMOUNT(new TcctRuleDefaultInfo().setType("reduction").setTaxType("3").addEntry(TcctRuleDefaultInfo.JME)),
    DIFF(new TcctRuleDefaultInfo().setType("diff")
            .addEntry(TcctRuleDefaultInfo.DQSHWTJG).addEntry(TcctRuleDefaultInfo.DQZYKCWTJG)
            .addEntry(TcctRuleDefaultInfo.DQGJYS).addEntry(TcctRuleDefaultInfo.DQZYKCWG));

    private final TcctRuleDefaultInfo info;

    TcctRuleDefaultEnum(TcctRuleDefaultInfo info) {
        this.info = info;
    }

    /**
     * The entries of the rule type for the taxable type; empty when none is defined.
     */
    public static List<TcctRuleDefaultInfo.RuleEntry> getEntrys(String type, String taxabletype) {
        // Declaration order decides ties: the first constant whose type matches and whose tax type
        // is null or equal wins. For example, ("sale", "2") gives SALE_QUANTITY, that is [XSSL];
        // ("diff", anything) gives the four DIFF entries; ("sale", "4") matches nothing and gives
        // an empty list.
        for (TcctRuleDefaultEnum value : values()) {
            // A null type argument never equals a constant's type, so it yields an empty list.
            if (value.info.getType().equals(type)
                    && (value.info.getTaxType() == null || value.info.getTaxType().equals(taxabletype))) {
                // Returns a fresh list, so callers can add or remove entries without altering the
                // list held by the constant.
                return new ArrayList<>(value.info.getEntrys());
            }
        }
        return new ArrayList<>();
    }
}
