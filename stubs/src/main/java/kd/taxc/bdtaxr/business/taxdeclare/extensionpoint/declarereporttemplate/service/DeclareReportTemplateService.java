// Stand-in for the base tax library's report-template extension point: called by the
// declaration host when it loads a template's sheets and when it lays out the template over the
// current data (see DeclareReportHost).
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.service;

import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.SheetCollectionVo;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.vo.TemplateVo;

public interface DeclareReportTemplateService {

    /** May hide sheets for the current data; returns the sheets to show. */
    SheetCollectionVo loadTemplateSheetByCurrentData(DeclareRequestModel requestModel, Map<String, String> currentMap,
                                                     SheetCollectionVo sheetCollectionVo);

    /** May lock or rewrite cells for the current data (showData: cell key -> value). */
    TemplateVo parseTemplateByCurrentData(TemplateVo template, DeclareRequestModel requestModel,
                                          DeclareResponseModel responseModel, Map<String, EntityField> typeMap,
                                          Map<String, String> showData);
}
