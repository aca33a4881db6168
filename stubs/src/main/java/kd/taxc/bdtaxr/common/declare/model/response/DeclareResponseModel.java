// Stand-in for the base tax library's declaration data: the fixed cells (cell key -> value) and
// the dynamic-row areas of one stored declaration or draft.
package kd.taxc.bdtaxr.common.declare.model.response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class DeclareResponseModel {

    private Long id;
    private Map<String, String> data = new HashMap<>();
    private List<DynamicRowModel> dynRowList = new ArrayList<>();

    public void setId(Long id) {
        this.id = id;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public List<DynamicRowModel> getDynRowList() {
        return dynRowList;
    }

    public void setDynRowList(List<DynamicRowModel> dynRowList) {
        this.dynRowList = dynRowList;
    }
}
