// Stand-in for the base tax library's declaration/draft report host: the part that, while a
// declaration or draft report is created, loaded, laid out and saved, calls the app's classes
// configured on the template (initial parameters, dynamic-row plug-ins, template and save
// services). It finds them by the template type in the module's metadata
// (template.<template type>.<part>, see ModuleMetadata.templateClass).
//
// Entry points for the caller of the stand-in (tests, example), all static:
//   paramsOf(DeclareRequestModel)        -> the BussinessParamsVo the host hands to dynamic-row
//        plug-ins: orgId, startDate/endDate parsed from skssqq/skssqz, extendParams = templateType,
//        sbbid (the request id), REALTEMPLATEID (the model id), then the business map, then the
//        request's extendParams (later ones win)
//   initParams(request)                  -> DefaultInitParams.buildBizParam of the template's
//        initparams class
//   queryRows(request, dynRowNo)         -> AbstractDynamicListBasePlugin.query of the plug-in of
//        that dynamic row (dynrow.<dynRowNo>); an empty list when the row has none
//   queryGlobalRows(request)             -> globalDynrowQuery of the template's globaldynrow
//        plug-in when it carries @GlobalDynamicRowPluginFlag; else an empty list
//   loadSheets(request, sheets)          -> loadTemplateSheetByCurrentData of the template's
//        service, with the request's business map as the current map
//   parseTemplate(template, request, data, showData) -> parseTemplateByCurrentData of the service
//   confirmPolicy(policyPage)            -> the user goes on from the open policy confirmation page
//        (tcct_unit_draft_policy): its bill goes into the cache region "bdtaxr" under
//        "tcctdraftpolicyConfirm" + orgid_skssqq_skssqz_draftpurpose_templatetype (the first four
//        from the page's custom params, the template type from its model), as Base64 of the
//        serialized bill; the draft's rows, sheets and save read it from there
//   save(saveData, resultData)           -> saveBusinessData of the save service of the save data's
//        template type, with requestParams {"Id": the save data's id, "templateType", "orgId",
//        "skssqq", "skssqz"}; the policy confirmed for the draft (its org, period, custom param
//        "draftpurpose" (default "nssb") and template type) is handed in as custom param "save_policy"
// A template part the metadata does not name, other than a dynamic-row plug-in, is an error.
package kd.taxc.bdtaxr.business.taxdeclare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.metadata.ModuleMetadata;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.service.DeclareReportTemplateService;
import kd.taxc.bdtaxr.common.annotation.GlobalDynamicRowPluginFlag;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.TaxDeclareSaveDataDto;
import kd.taxc.bdtaxr.common.helper.DistributeCacheHelper;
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

    public static Map<String, String> initParams(DeclareRequestModel request) {
        DefaultInitParams initParams = instance(request.getTemplateType(), "initparams", true);
        return initParams.buildBizParam(request);
    }

    public static List<Map<String, Object>> queryRows(DeclareRequestModel request, String dynRowNo) {
        AbstractDynamicListBasePlugin plugin = instance(request.getTemplateType(), "dynrow." + dynRowNo, false);
        return plugin == null ? new ArrayList<>() : plugin.query(paramsOf(request));
    }

    public static List<DynamicRowModel> queryGlobalRows(DeclareRequestModel request) {
        AbstractDynamicListBasePlugin plugin = instance(request.getTemplateType(), "globaldynrow", false);
        if (plugin == null || !plugin.getClass().isAnnotationPresent(GlobalDynamicRowPluginFlag.class)) {
            return new ArrayList<>();
        }
        return plugin.globalDynrowQuery(paramsOf(request));
    }

    public static SheetCollectionVo loadSheets(DeclareRequestModel request, SheetCollectionVo sheets) {
        DeclareReportTemplateService service = instance(request.getTemplateType(), "service", true);
        return service.loadTemplateSheetByCurrentData(request, request.getBusinessMap(), sheets);
    }

    public static TemplateVo parseTemplate(TemplateVo template, DeclareRequestModel request,
                                           DeclareResponseModel data, Map<String, String> showData) {
        DeclareReportTemplateService service = instance(request.getTemplateType(), "service", true);
        return service.parseTemplateByCurrentData(template, request, data, new HashMap<>(), showData);
    }

    public static void confirmPolicy(IFormView policyPage) {
        Map<String, Object> params = policyPage.getFormShowParameter().getCustomParams();
        DynamicObject policy = policyPage.getModel().getDataEntity();
        String key = policyKey(params.get("orgid"), params.get("skssqq"), params.get("skssqz"),
                params.get("draftpurpose"), policy.getString("templatetype"));
        policyCache().put(key, SerializationUtils.serializeToBase64(policy));
    }

    public static BaseResult save(TaxDeclareSaveDataDto saveData, Map<String, Object> resultData) {
        DeclareReportSaveService service = instance(saveData.getTemplateType(), "save", true);
        String policy = policyCache().get(policyKey(saveData.getOrgId(), saveData.getSkssqq(), saveData.getSkssqz(),
                saveData.getCustomParams().getOrDefault("draftpurpose", "nssb"), saveData.getTemplateType()));
        if (policy != null) {
            saveData.getCustomParams().put("save_policy", policy);
        }
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("Id", saveData.getId());
        requestParams.put("templateType", saveData.getTemplateType());
        requestParams.put("orgId", saveData.getOrgId());
        requestParams.put("skssqq", saveData.getSkssqq());
        requestParams.put("skssqz", saveData.getSkssqz());
        return service.saveBusinessData(saveData, requestParams, resultData);
    }

    private static String policyKey(Object orgId, Object start, Object end, Object purpose, String templateType) {
        return String.format("tcctdraftpolicyConfirm%s_%s_%s_%s_%s", orgId, start, end, purpose, templateType);
    }

    private static DistributeSessionlessCache policyCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(DistributeCacheHelper.REGION);
    }

    /** The template's class for the part, created; null (or, when required, an error) if none is named. */
    private static <T> T instance(String templateType, String part, boolean required) {
        String className = ModuleMetadata.templateClass(templateType, part);
        if (className == null) {
            if (required) {
                throw new IllegalStateException("no template." + templateType + "." + part + " in the metadata");
            }
            return null;
        }
        List<T> list = ModuleMetadata.instances(Collections.singletonList(className));
        return list.get(0);
    }
}
