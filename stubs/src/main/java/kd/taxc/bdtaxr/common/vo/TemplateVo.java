// Stand-in for the base tax library's report template: dynamic-row areas (key -> rows of cells).
package kd.taxc.bdtaxr.common.vo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;

public class TemplateVo {

    private Map<String, List<List<Cell>>> dynamicRow = new HashMap<>();

    public Map<String, List<List<Cell>>> getDynamicRow() {
        return dynamicRow;
    }

    public void setDynamicRow(Map<String, List<List<Cell>>> dynamicRow) {
        this.dynamicRow = dynamicRow;
    }
}
