// Stand-in for the host platform's JSON serialization: fastjson, with each DynamicObject written as a
// JSON object of its values (entries as arrays of row objects, a reference as the referenced object,
// and references inside that as {"id": ...}) and map keys written as text (enum keys by name).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(plain(value, 1));
    }

    private static Object plain(Object value, int referenceDepth) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : obj.keys()) {
                Object field = obj.get(key);
                if (field instanceof DynamicObject) {
                    field = referenceDepth > 0 ? plain(field, referenceDepth - 1)
                            : Collections.singletonMap("id", ((DynamicObject) field).getPkValue());
                } else {
                    field = plain(field, referenceDepth);
                }
                map.put(key, field);
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(plain(item, referenceDepth));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object key = e.getKey();
                map.put(key instanceof Enum ? ((Enum<?>) key).name() : String.valueOf(key), plain(e.getValue(), referenceDepth));
            }
            return map;
        }
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Object[]) value) {
                list.add(plain(item, referenceDepth));
            }
            return list;
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        return value;
    }
}
