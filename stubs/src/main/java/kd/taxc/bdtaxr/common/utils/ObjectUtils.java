// Stand-in for the base tax library's object emptiness check (same rules as EmptyCheckUtils).
package kd.taxc.bdtaxr.common.utils;

public class ObjectUtils {

    public static boolean isEmpty(Object value) {
        return kd.taxc.bdtaxr.common.util.EmptyCheckUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
