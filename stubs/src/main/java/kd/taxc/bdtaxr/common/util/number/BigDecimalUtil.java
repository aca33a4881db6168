// Stand-in for the base tax library's number helper: null-safe sum of numbers or numeric texts.
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;

public class BigDecimalUtil {

    public static BigDecimal addObject(Object a, Object b) {
        return toBigDecimal(a).add(toBigDecimal(b));
    }

    /** null or blank text gives 0. */
    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }
}
