// Stand-in for the base tax library's declaration creation: writes the declaration main record (drafts,
// whose template type is a NewTemplateEnum type, go to the draft table) from a request model's JSON.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.NewTemplateEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class MultiDeclareReportDataServiceHelper {

    /** Data: {"id": the new main record's id}. */
    public static TaxResult<Map> create(String requestJson) {
        JSONObject request = JSON.parseObject(requestJson);
        String templateType = request.getString("templateType");
        MultiTableEnum table = NewTemplateEnum.getEnumByType(templateType) != null ? MultiTableEnum.TSD001 : MultiTableEnum.TSCOO1;
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject(table.getDeclareMainTable());
        main.set("id", request.getLong("id"));
        main.set("billno", request.getString("billNo"));
        main.set("org", request.getLong("orgId"));
        main.set("templatetype", templateType);
        main.set("skssqq", DateUtils.stringToDate(request.getString("skssqq")));
        main.set("skssqz", DateUtils.stringToDate(request.getString("skssqz")));
        main.set("modelid", request.getLong("modelId"));
        JSONObject extend = request.getJSONObject("extendParams");
        main.set("zerodeclare", extend == null ? null : extend.getString("zerodeclare"));
        DynamicObject saved = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{main})[0];
        Map<String, String> data = new HashMap<>(1);
        data.put("id", String.valueOf(saved.getPkValue()));
        return TaxResult.<Map>success(data);
    }
}
