// Stand-in for the base tax library's declaration data read: the cells of a stored declaration (the
// detail table of its MultiTableEnum: entryid, cellnumber, value). Cells "tbl#field" go to the data map;
// dynamic-row cells "tbl#<n>#field" (n from 1) become the rows of the dynamic row "tbl#1", one map per n.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class DeclareDataServiceHelper {

    public static TaxResult<DeclareResponseModel> queryDeclareData(Long modelId, Long sbbId) {
        MultiTableEnum table = MultiTableEnum.getByModelId(modelId);
        if (table == null) {
            return TaxResult.fail("未知的申报表模型：" + modelId);
        }
        Map<String, String> data = new HashMap<>();
        Map<String, TreeMap<Integer, Map<String, String>>> dynRows = new LinkedHashMap<>();
        QFilter[] filters = {new QFilter("entryid", "=", sbbId)};
        for (DynamicObject cell : QueryServiceHelper.query(table.getDeclareDetailTable(), "cellnumber, value", filters)) {
            String number = cell.getString("cellnumber");
            String[] parts = number.split("#");
            if (parts.length == 3 && parts[1].matches("\\d+")) {
                dynRows.computeIfAbsent(parts[0], k -> new TreeMap<>())
                        .computeIfAbsent(Integer.valueOf(parts[1]), k -> new HashMap<>()).put(number, cell.getString("value"));
            } else {
                data.put(number, cell.getString("value"));
            }
        }
        List<DynamicRowModel> dynRowList = new ArrayList<>();
        dynRows.forEach((tbl, rows) -> dynRowList.add(new DynamicRowModel(tbl + "#1", new ArrayList<>(rows.values()))));
        DeclareResponseModel model = new DeclareResponseModel();
        model.setId(sbbId);
        model.setData(data);
        model.setDynRowList(dynRowList);
        return TaxResult.success(model);
    }
}
