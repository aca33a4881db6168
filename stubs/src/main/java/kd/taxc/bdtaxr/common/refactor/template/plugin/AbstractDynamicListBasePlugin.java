// Stand-in for the base tax library's dynamic-row plug-in: the declaration host asks it for the
// rows of a template's dynamic-row area (query) or, for a plug-in marked as global, for whole
// dynamic-row areas (globalDynrowQuery). See DeclareReportHost.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public abstract class AbstractDynamicListBasePlugin {

    /** The rows of the plug-in's area, each a map of cell key to value. */
    public abstract List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo);

    /** Whole dynamic-row areas; none unless a global plug-in overrides it. */
    public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo bussinessParamsVo) {
        return new ArrayList<>();
    }
}
