// Stand-in for the base tax library's dynamic-row model: the number of a dynamic row area
// ("table#1") and its rows, each a map of cell key to value.
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DynamicRowModel {

    private String dynRowNo;
    private List<Map<String, String>> rowList = new ArrayList<>();

    public DynamicRowModel() {
    }

    public DynamicRowModel(String dynRowNo, List<Map<String, String>> rowList) {
        this.dynRowNo = dynRowNo;
        this.rowList = rowList;
    }

    public String getDynRowNo() {
        return dynRowNo;
    }

    public void setDynRowNo(String dynRowNo) {
        this.dynRowNo = dynRowNo;
    }

    public List<Map<String, String>> getRowList() {
        return rowList;
    }

    public void setRowList(List<Map<String, String>> rowList) {
        this.rowList = rowList;
    }
}
