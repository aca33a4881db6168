// Stand-in for the base tax library's filter builder. A condition JSON is an array of conditions, all
// of which must hold: [{"field": "billstatus", "cp": "=", "value": "C"}, {"field": "org.id", "cp": "in",
// "value": [1, 2]}] (cp: the QFilter operators).
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

public class FilterBuilderUtils {

    public static QFilter buildFilter(String conditionJson, String entity) {
        QFilter filter = QFilter.of("1 = 1");
        JSONArray conditions = JSON.parseArray(conditionJson);
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject c = conditions.getJSONObject(i);
            filter.and(new QFilter(c.getString("field"), c.getString("cp"), value(c.get("value"))));
        }
        return filter;
    }

    /** Whole numbers as Long (as ids and numbers are kept in the store); arrays as lists. */
    private static Object value(Object v) {
        if (v instanceof JSONArray) {
            List<Object> values = new ArrayList<>();
            ((JSONArray) v).forEach(e -> values.add(value(e)));
            return values;
        }
        return v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }
}
