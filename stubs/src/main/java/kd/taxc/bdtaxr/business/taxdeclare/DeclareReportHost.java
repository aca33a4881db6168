// Stand-in for the base tax library's declaration/draft report host: the part that, while a
// declaration or draft report is created, loaded, laid out and saved, calls the app's classes
// configured on the template (initial parameters, dynamic-row plug-ins, template and save
// services). The class names are the ones the template configuration would name.
//
// Entry points for the caller of the stand-in (tests, example), all static:
//   paramsOf(DeclareRequestModel)        -> the BussinessParamsVo the host hands to dynamic-row
//        plug-ins: orgId, startDate/endDate parsed from skssqq/skssqz, extendParams = templateType,
//        sbbid (the request id), REALTEMPLATEID (the model id), then the business map, then the
//        request's extendParams (later ones win)
//   initParams(initParamsClass, request) -> DefaultInitParams.buildBizParam of that class
//   queryRows(pluginClass, request)      -> AbstractDynamicListBasePlugin.query
//   queryGlobalRows(pluginClass, request)-> globalDynrowQuery of a @GlobalDynamicRowPluginFlag
//        plug-in (an empty list for a plug-in without the flag)
//   loadSheets(serviceClass, request, sheets)                -> loadTemplateSheetByCurrentData
//        with the request's business map as the current map
//   parseTemplate(serviceClass, template, request, data, showData) -> parseTemplateByCurrentData
//   save(serviceClass, saveData, resultData) -> saveBusinessData with requestParams {"Id": the
//        save data's id, "templateType", "orgId", "skssqq", "skssqz"}
package kd.taxc.bdtaxr.business.taxdeclare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.ModuleMetadata;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.service.DeclareReportTemplateService;
import kd.taxc.bdtaxr.common.annotation.GlobalDynamicRowPluginFlag;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.TaxDeclareSaveDataDto;
import kd.taxc.bdtaxr.common.refactor.formula.model.SheetCollectionVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.bdtaxr.common.vo.TemplateVo;

public final class DeclareReportHost {

    private DeclareReportHost() {
    }

    public static BussinessParamsVo paramsOf(DeclareRequestModel request) {
        Map<String, Object> extendParams = new HashMap<>();
        extendParams.put("templateType", request.getTemplateType());
        extendParams.put("sbbid", request.getId());
        extendParams.put("REALTEMPLATEID", request.getModelId());
        if (request.getBusinessMap() != null) {
            extendParams.putAll(request.getBusinessMap());
        }
        if (request.getExtendParams() != null) {
            extendParams.putAll(request.getExtendParams());
        }
        BussinessParamsVo vo = new BussinessParamsVo();
        vo.setOrgId(String.valueOf(request.getOrgId()));
        vo.setStartDate(DateUtils.stringToDate2(request.getSkssqq()));
        vo.setEndDate(DateUtils.stringToDate2(request.getSkssqz()));
        vo.setExtendParams(extendParams);
        return vo;
    }

    public static Map<String, String> initParams(String initParamsClass, DeclareRequestModel request) {
        DefaultInitParams initParams = instance(initParamsClass);
        return initParams.buildBizParam(request);
    }

    public static List<Map<String, Object>> queryRows(String pluginClass, DeclareRequestModel request) {
        AbstractDynamicListBasePlugin plugin = instance(pluginClass);
        return plugin.query(paramsOf(request));
    }

    public static List<DynamicRowModel> queryGlobalRows(String pluginClass, DeclareRequestModel request) {
        AbstractDynamicListBasePlugin plugin = instance(pluginClass);
        if (!plugin.getClass().isAnnotationPresent(GlobalDynamicRowPluginFlag.class)) {
            return new ArrayList<>();
        }
        return plugin.globalDynrowQuery(paramsOf(request));
    }

    public static SheetCollectionVo loadSheets(String serviceClass, DeclareRequestModel request, SheetCollectionVo sheets) {
        DeclareReportTemplateService service = instance(serviceClass);
        return service.loadTemplateSheetByCurrentData(request, request.getBusinessMap(), sheets);
    }

    public static TemplateVo parseTemplate(String serviceClass, TemplateVo template, DeclareRequestModel request,
                                           DeclareResponseModel data, Map<String, String> showData) {
        DeclareReportTemplateService service = instance(serviceClass);
        return service.parseTemplateByCurrentData(template, request, data, new HashMap<>(), showData);
    }

    public static BaseResult save(String serviceClass, TaxDeclareSaveDataDto saveData, Map<String, Object> resultData) {
        DeclareReportSaveService service = instance(serviceClass);
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("Id", saveData.getId());
        requestParams.put("templateType", saveData.getTemplateType());
        requestParams.put("orgId", saveData.getOrgId());
        requestParams.put("skssqq", saveData.getSkssqq());
        requestParams.put("skssqz", saveData.getSkssqz());
        return service.saveBusinessData(saveData, requestParams, resultData);
    }

    private static <T> T instance(String className) {
        List<T> list = ModuleMetadata.instances(Collections.singletonList(className));
        return list.get(0);
    }
}
