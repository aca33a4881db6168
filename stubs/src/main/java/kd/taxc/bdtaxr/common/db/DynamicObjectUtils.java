// Stand-in for the base tax library's JSON -> data object helper. The JSON is an object as the host
// writes a data object: plain values, entries as arrays of row objects, references as objects with "id"
// (kept as the bare id).
package kd.taxc.bdtaxr.common.db;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObjectUtils {

    public static DynamicObject serializeToDataEntity(String json, String entity) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        fill(obj, JSON.parseObject(json));
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object value = e.getValue();
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (Object row : (JSONArray) value) {
                    if (row instanceof JSONObject) {
                        fill(rows.addNew(), (JSONObject) row);
                    }
                }
            } else if (value instanceof JSONObject) {
                Object id = ((JSONObject) value).get("id");
                obj.set(e.getKey(), id == null ? null : Long.valueOf(id.toString()));
            } else {
                obj.set(e.getKey(), value);
            }
        }
    }
}
