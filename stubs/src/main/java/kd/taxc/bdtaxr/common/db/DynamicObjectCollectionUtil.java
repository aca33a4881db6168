// Stand-in for the base tax library's collection helper: the distinct values of a path over the rows.
package kd.taxc.bdtaxr.common.db;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectCollectionUtil {

    /** The non-null values of the (dotted) path, e.g. "org.id", over the rows. */
    public static Set<Object> getPkValueSet(DynamicObjectCollection rows, String path) {
        Set<Object> values = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            Object value = row.get(path);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }
}
