// Stand-in for the base tax library's general-ledger balance helper for draft fetching.
package kd.taxc.bdtaxr.common.taxdeclare.draft.fi;

import org.apache.commons.lang3.StringUtils;

public class GetGLBalanceCommonUtil {

    /**
     * true when the amount field of the entity is a begin or end balance of the GL balance table
     * (gl_balance, fields begin... / end...), whose period conditions must then be rewritten.
     */
    public static boolean conditionCheck(String entity, String amountField) {
        return "gl_balance".equals(entity)
                && (StringUtils.startsWith(amountField, "begin") || StringUtils.startsWith(amountField, "end"));
    }
}
