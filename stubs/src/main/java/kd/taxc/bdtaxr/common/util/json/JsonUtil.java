// Stand-in for the base tax library's JSON helper (fastjson); used for log lines, so it never throws.
package kd.taxc.bdtaxr.common.util.json;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

    public static String toJson(Object value) {
        try {
            return JSON.toJSONString(value);
        } catch (RuntimeException e) {
            return String.valueOf(value);
        }
    }
}
