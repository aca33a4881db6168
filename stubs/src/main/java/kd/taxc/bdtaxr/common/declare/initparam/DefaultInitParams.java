// Stand-in for the base tax library's declaration initial parameters: the business parameters
// the declaration host gives a template's formulas when it creates or loads a declaration or
// draft (see DeclareReportHost.initParams). Apps extend it to add their own.
package kd.taxc.bdtaxr.common.declare.initparam;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class DefaultInitParams {

    /** The request's org, period and template type, in a map the subclass may add to. */
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = new HashMap<>();
        param.put("orgid", String.valueOf(requestModel.getOrgId()));
        param.put("skssqq", requestModel.getSkssqq());
        param.put("skssqz", requestModel.getSkssqz());
        param.put("templatetype", requestModel.getTemplateType());
        return param;
    }
}
