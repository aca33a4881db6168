// Stand-in for the base tax library's emptiness check (second package of the same helper).
package kd.taxc.bdtaxr.common.utils;

public class EmptyCheckUtils {

    public static boolean isEmpty(Object value) {
        return kd.taxc.bdtaxr.common.util.EmptyCheckUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
