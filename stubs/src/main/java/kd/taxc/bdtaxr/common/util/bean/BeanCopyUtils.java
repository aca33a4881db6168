// Stand-in for the base tax library's bean copy: every field of one data object (id included, entries
// row by row) onto another.
package kd.taxc.bdtaxr.common.util.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeanCopyUtils {

    public static void copyDynamicObject(DynamicObject src, DynamicObject dest) {
        for (String key : src.keys()) {
            Object value = src.get(key);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = dest.getDynamicObjectCollection(key);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy());
                }
            } else {
                dest.set(key, value);
            }
        }
    }
}
