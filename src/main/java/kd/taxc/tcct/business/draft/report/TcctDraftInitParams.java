/*
 * Builds the business parameter map for consumption tax draft reports by stacking three layers:
 * the parent's parameters, the parent's org and period parameters, and then this class's own keys.
 * The own layer looks up a declaration main record for the period shifted back by the month
 * difference and copies one amount from it as sq_xfsbqsfe. It then reads the first matching share
 * plan's provision dimension into two "0"/"1" flags. typeMap links each draft template type to the
 * declaration type used in that lookup.
 */
package kd.taxc.tcct.business.draft.report;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcct.business.declare.report.TcctInitParams;

/**
 * 消费税底稿初始化参数
 */
public class TcctDraftInitParams extends TcctInitParams {

    /**
     * A template type missing from this map yields null as the declaration type argument of the
     * lookup.
     */
    public static final Map<String, String> typeMap = new HashMap<String, String>(4) {
        {
            put("draft_unit_xfs", "xfsjfj");
            put("draft_unit_xfs_hz", "xfsjfj_sbb_hz");
            put("tcct_sjjt","xfsjfj");
            put("tcct_sjjt_hz","xfsjfj_sbb_hz");

        }
    };
    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = super.buildBizParam(requestModel);
        Map<String, String> bizParam = super.setBizParam(requestModel.getBusinessMap(), String.valueOf(requestModel.getId()),
                requestModel.getTemplateType(), String.valueOf(requestModel.getOrgId()),requestModel.getSkssqq(), requestModel.getSkssqz());
        // Each later putAll overwrites keys already present, so the parent's period parameters
        // replace its base parameters, and the keys from setBizParam win over both.
        param.putAll(bizParam);

        param.putAll(setBizParam(requestModel));

        return param;
    }

    private Map<String, String> setBizParam(DeclareRequestModel requestModel) {

        HashMap<String,String> hashMap = new HashMap<>(4);
        Long taxorg = requestModel.getOrgId();
        String skssqq = requestModel.getSkssqq();
        String skssqz = requestModel.getSkssqz();
        Date startDate = DateUtils.stringToDateInAnyFormat(skssqq);
        Date endDate = DateUtils.stringToDateInAnyFormat(skssqz);
        String templateType = requestModel.getTemplateType();
        // The start and end are both shifted back by monthDiff months, and the end is then moved
        // to the last day of its month. For example, if monthDiff is 2, a period from month 4 to
        // month 6 is looked up as month 2 to month 4.
        int monthDiff = DateUtils.getMonthDiff(startDate, endDate);
        Date start = DateUtils.addMonth(startDate,-monthDiff);
        Date end= DateUtils.getLastDateOfMonth2(DateUtils.addMonth(endDate,-monthDiff));
        // The query uses the TSCOO1 declaration main table and the mapped declaration type. The
        // dates are formatted with the default DateUtils format.
        DynamicObject dynamicObject = YbnsrServiceHelper.queryMultiDeclareMain(MultiTableEnum.TSCOO1.getDeclareMainTable(),taxorg,typeMap.get(templateType), DateUtils.format(start), DateUtils.format(end),null);
        if(dynamicObject != null){

            Long sbbid = dynamicObject.getLong("id");
            TaxResult taxResult = DeclareDataServiceHelper.queryDeclareData(MultiTableEnum.TSCOO1.getModelId(), sbbid);
            // sq_xfsbqsfe is put only when the record exists, the query succeeds and it returns
            // data. Otherwise the key stays absent from the map.
            if(taxResult.isSuccess()){
                if(taxResult.getData() != null){
                    DeclareResponseModel declareResponseModel = (DeclareResponseModel) taxResult.getData();
                    // If the declaration data has no such cell, the string "0.00" is used instead.
                    String sq_xfsbqsfe = declareResponseModel.getData().getOrDefault("xfsqmldse#xfsbqsfe", "0.00");

                    hashMap.put("sq_xfsbqsfe",sq_xfsbqsfe);
                }
            }

        }
        //根据计提方案的计提维度设置核算组织和业务维度标识，没有就默认0
        String draftpurpose = (String) requestModel.getExtendParams().getOrDefault("draftpurpose","nssb");
        //纳税申报时按计税方案查询，实际计提时按计提方案查询，否则为null
        Boolean js =  "nssb".equalsIgnoreCase(draftpurpose) ? true : null;
        // Both flags are either true or null and never false, so a purpose that is neither "nssb"
        // nor "sjjt" passes null for both.
        Boolean jt =  "sjjt".equalsIgnoreCase(draftpurpose) ? true: null;

        // The plan lookup uses the original request period, not the shifted one.
        queryPlanDimension(taxorg, startDate, endDate,DeclareTaxType.XFS.getBaseTaxId(), jt, js,hashMap);

        return hashMap;
    }

    /**
     * Both flags are first set to "0", so the keys are always present even when no share plan
     * matches.
     */
    private void queryPlanDimension(Long orgId, Date sbksrq, Date sbjsrq, Long categoryId, Boolean jt, Boolean js, HashMap<String, String> hashMap) {
        hashMap.put("jsfa_accountorg","0");
        hashMap.put("jsfa_businessdimension","0");
        TaxResult<DynamicObjectCollection> result = ProvisionSharePlanDataServiceHelper.querySharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(orgId), categoryId, AccrualConstant.TAXSYSTEM_CHINA, sbksrq, sbjsrq, jt,js);
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            // Only the first returned plan is used, and any others are ignored.
            DynamicObject entry = result.getData().get(0);
            String jtfawd = entry.getString("ruleentity.rule.provisiondimension");
            // This is a substring test, so a dimension string that contains both words sets both
            // flags to "1". A null string leaves both at "0".
            hashMap.put("jsfa_accountorg",jtfawd!=null && jtfawd.contains("accountorg") ? "1":"0");
            hashMap.put("jsfa_businessdimension",jtfawd!=null && jtfawd.contains("businessdimension")  ? "1":"0");

        }
    }

}
