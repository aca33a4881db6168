// Stand-in for the base tax library's report-save extension point: called by the declaration
// host after the report data of a declaration or draft is saved (see DeclareReportHost.save).
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service;

import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.TaxDeclareSaveDataDto;

public interface DeclareReportSaveService {

    /**
     * requestParams carries "Id" (the declaration/draft id) and "templateType"; resultData maps
     * each report cell key to its value.
     */
    BaseResult saveBusinessData(TaxDeclareSaveDataDto saveDataDto, Map<String, Object> requestParams,
                                Map<String, Object> resultData);
}
