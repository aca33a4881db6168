/*
 * Creates a consumption-tax declaration report for one organization and returns the identifiers of
 * the new record. generate reads the taxpayer's filing cycle and derives the tax period from the
 * execute time. It stops if a report for that period already exists. Otherwise it fills a
 * DeclareRequestModel using getModelId and getBillNo and passes it as JSON to the report-creation
 * service. A failed taxpayer lookup surfaces as a KDBizException carrying the service message.
 */
package kd.taxc.tcct.business.declare;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.XfsjfjDeclareReportServiceImpl;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.helper.tcct.TcctBusinessServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.MultiDeclareReportDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;

public class DeclareServiceHelper {

    /**
     * Expects a request that has already passed RequestValidator.validateDeclareRequest, because
     * orgId is parsed here with Long.parseLong and no catch. The taxpayer lookup uses the execute
     * time, formatted once, as both the start and the end of the query range.
     */
    public static Map<String,Object>  generate(DeclareRequest requestVo) {
        String orgId = requestVo.getOrgId();
        Date declareDate = requestVo.getExecuteTime();
        String templateType = requestVo.getCategory();
        String taxcatetory = requestVo.getTaxcatetory();
        String format = DateUtils.format(declareDate);
        TaxResult<Map<String, String>> taxpayerInfo = TcctBusinessServiceHelper.getTaxpayerInfo(orgId, format, format, "nssb", false);
        // This default only matters if the lookup succeeds without a deadline value. Any value
        // other than "ajsb", including null, takes the monthly branch.
        String deadline = "aysb";
        if(taxpayerInfo.isSuccess()){
            Map<String,String> data = taxpayerInfo.getData();
            deadline = data.get("deadline");
            Date  startDate  = null;
            Date  endDate  = null;
            // Quarterly filers declare the previous quarter: an execute time in month 4 steps back
            // to month 1, so the period runs from the first day of month 1 to the last day of
            // month 3. isDeclareMonth is called only for its exception, which rejects execute
            // times outside months 1, 4, 7 and 10.
            if("ajsb".equals(deadline)){
                startDate = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(declareDate, -3));
                endDate = DateUtils.getLastDateOfSeason(startDate);
                RequestValidator.isDeclareMonth(declareDate);
            } else {
                // Monthly filers declare the previous month, so an execute time in month 5 gives
                // the first to the last day of month 4.
                startDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(declareDate, -1));
                endDate = DateUtils.getLastDateOfMonth(startDate);
            }
            // Duplicate guard: an existing main record for the same org, tax category and period
            // stops generation before any id or bill number is allocated.
            DynamicObject dyo = YbnsrServiceHelper.queryMultiDeclareMain(MultiTableEnum.TSCOO1.getDeclareMainTable(), Long.parseLong(orgId), taxcatetory,
                    DateUtils.format(startDate), DateUtils.format(endDate), null);
            if(dyo != null){
                throw new KDBizException(ResManager.loadKDString("该组织已存在当前属期的申报表。", "DeclareServiceHelper_1", "taxc-tcct", new Object[0]));
            }
            // 组装请求参数，调用 "申报表生成" 接口生成申报表主表
            DeclareRequestModel requestModel = new DeclareRequestModel();
            requestModel.setModelId(getModelId());
            requestModel.setId(TaxDeclarePluginService.generateSBBId(null));
            requestModel.setBillNo(getBillNo(orgId, startDate, endDate));
            requestModel.setOrgId(Long.parseLong(orgId));
            requestModel.setTemplateType(templateType);
            requestModel.setSkssqq(DateUtils.format(startDate));
            requestModel.setSkssqz(DateUtils.format(endDate));

            // 获取零申报标识
            Object zerodeclare = SystemParamUtil.getAppParameter("tcct", "zerodeclare", Long.parseLong(orgId));
            HashMap<String, Object> extendParams = new HashMap<>();
            // The parameter maps to "1" only when it is exactly Boolean.TRUE; null or any other
            // value gives "0".
            extendParams.put("zerodeclare", Boolean.TRUE.equals(zerodeclare) ? "1" : "0");
            requestModel.setExtendParams(extendParams);
            TaxResult<Map> mapTaxResult = MultiDeclareReportDataServiceHelper.create(SerializationUtils.toJsonString(requestModel));

            // A failed create does not throw, so callers get an empty map and must treat a missing
            // "Id" key as failure.
            if(mapTaxResult.isSuccess()){
                Map<String, String> createdData = mapTaxResult.getData();
                Map<String, Object> requestMap = new HashMap<>(1);
                requestMap.put("orgId", requestModel.getOrgId());
                requestMap.put("skssqq", requestModel.getSkssqq());
                requestMap.put("skssqz", requestModel.getSkssqz());
                requestMap.put("Id", createdData.get("id"));
                return requestMap;
            }
            return new HashMap(16);
        }else{
            throw new KDBizException(taxpayerInfo.getMessage());
        }
    }


    /**
     * Bill number generation is delegated to the report service with an empty option map.
     */
    public static String  getBillNo(String orgid,Date startDate, Date endDate){
        XfsjfjDeclareReportServiceImpl declareReportService = new XfsjfjDeclareReportServiceImpl();
        return declareReportService.getBillNumber(startDate, endDate, orgid, new HashMap<>());
    }
    /**
     * Looks up the tpo_model row whose number matches the TSCOO1 model and returns its id. A
     * missing model raises an IllegalArgumentException rather than a KDBizException.
     */
    private static Long getModelId() {
        QFilter qFilter = new QFilter("number", "=", MultiTableEnum.TSCOO1.getModel());
        DynamicObject d = BusinessDataServiceHelper.loadSingleFromCache("tpo_model", "id", qFilter.toArray());

        if (d == null) {
            throw new IllegalArgumentException("No Such Model!");
        }
        return d.getLong("id");
    }
}
