/*
 * Builds the string parameter map that initializes a declaration report, which the file's own
 * comments describe as a consumption-tax declaration. buildBizParam takes the parent's parameters
 * and adds the map from setBizParam. setBizParam calls private helpers that each write into one
 * shared map, in this order: surcharge rates, the previous declaration id, the small-scale flag,
 * the general-taxpayer flag, the enable flags, amounts carried from the previous period, and the
 * draft id with its allocation ratio. The general-taxpayer helper reads the small-scale flag
 * written just before it. A source that returns nothing leaves either a default value or no key.
 */
package kd.taxc.tcct.business.declare.report;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Has no instance fields, so every result depends only on the arguments and the data queried.
 */
public class TcctInitParams extends DefaultInitParams {

    /**
     * Output keys for the three surcharge rates. getSfl first sets each to 0.00, and its rate
     * lookups later overwrite them using the same text as literals.
     */
    private static final String XFS_CSWHJSS_SFL = "xfscswhjsssfl";
    private static final String XFS_JYFFJ_SFL = "xfsjyffjsfl";
    private static final String XFS_DFJYFJ_SFL = "xfsdfjyfjsfl";

    /**
     * Used both as output keys and as the field names read from the tax category, so each flag is
     * written under the name it was read from.
     */
    private static final String cswhjssenable = "cswhjssenable";
    private static final String jyffjenable = "jyffjenable";
    private static final String dfjyffjenable = "dfjyffjenable";

    //启用/禁用标识
    public static final String ENABLE = "1";
    public static final String DISABLE = "0";

    //标记：SQbqjmse_xfsynsebnlj；SQxfsqmldse_xfsbqsfe；SQbqzykcse_xfsynsebnlj；SQbqsjkcse_xfsynsebnlj；
    //SQxfsbqybtse_xfsynsebnlj；
    //SQcswhjssbqybtse_xfsynsebnlj；SQjyffjbqybtfe_xfsynsebnlj；SQdfjyfjbqybtfe_xfsynsebnlj

    private static final String SQbqjmse_xfsynsebnlj = "SQbqjmse_xfsynsebnlj";
    private static final String SQxfsqmldse_xfsbqsfe = "SQxfsqmldse_xfsbqsfe";
    private static final String SQbqzykcse_xfsynsebnlj = "SQbqzykcse_xfsynsebnlj";
    private static final String SQbqsjkcse_xfsynsebnlj = "SQbqsjkcse_xfsynsebnlj";
    private static final String SQxfsbqybtse_xfsynsebnlj = "SQxfsbqybtse_xfsynsebnlj";
    private static final String SQcswhjssbqybtse_xfsynsebnlj = "SQcswhjssbqybtse_xfsynsebnlj";
    private static final String SQjyffjbqybtfe_xfsynsebnlj = "SQjyffjbqybtfe_xfsynsebnlj";
    private static final String SQdfjyfjbqybtfe_xfsynsebnlj = "SQdfjyfjbqybtfe_xfsynsebnlj";
    //汇总纳税分配比例
    private static final String hznsqyxfsfpb_fpbl = "hznsqyxfsfpb_fpbl";

    /**
     * Key for the id of the matching draft main record, written only when such a draft is found.
     */
    private static final String xfssbgldg_draftid = "xfssbgldg_draftid";

    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        // The parent's parameters go in first, so putAll lets any business key with the same name
        // replace them.
        Map<String, String> param = super.buildBizParam(requestModel);
        Map<String, String> bizParam = setBizParam(requestModel.getBusinessMap(), String.valueOf(requestModel.getId()), requestModel.getTemplateType(),String.valueOf( requestModel.getOrgId()),requestModel.getSkssqq(),requestModel.getSkssqz());
        param.putAll(bizParam);
        return param;
    }

    /**
     * Fills the business map in a fixed order. setXfszzsybnsr depends on the xfszzsxgmnsr value
     * written just before it, and the previous-period keys are set to defaults before they may be
     * overwritten. orgId must parse as a long or Long.parseLong throws.
     */
    public Map<String, String> setBizParam(Map<String, String> businessMap, String id, String templateType, String orgId, String skssqq, String skssqz) {
        Map<String,String> param = new HashMap<>(8);
        //附加税费税率
        getSfl(param,  orgId, skssqq, skssqz);
        //获取上期申报主表id
        setLastEntryId(param,  orgId, skssqq, skssqz, templateType);
        //是否小规模纳税人
        setXfszzsxgmnsr(param, orgId, skssqz);
        //是否一般纳税人
        setXfszzsybnsr(param, orgId, skssqq, skssqz);
        // When no category comes back, the three enable keys are left out of the map rather than
        // set to DISABLE.
        DynamicObject category = TaxBaseDataUtils.queryCategoryByTaxtype(Long.parseLong(orgId), "fjsf");
        if (category != null) {
            param.put(cswhjssenable, ENABLE.equals(category.getString(cswhjssenable)) ? ENABLE : DISABLE);
            // Each flag has its own enabled code: 1 for the first, 2 for the second and 3 for the
            // third, the same codes getSfl checks. Any other stored value maps to DISABLE.
            param.put(jyffjenable, "2".equals(category.getString(jyffjenable)) ? ENABLE : DISABLE);
            param.put(dfjyffjenable, "3".equals(category.getString(dfjyffjenable)) ? ENABLE : DISABLE);
        }
        //上期数据默认值
        param.put(SQbqjmse_xfsynsebnlj, "0.00");
        param.put(SQxfsqmldse_xfsbqsfe, "0.00");
        param.put(SQbqzykcse_xfsynsebnlj, "0.00");
        param.put(SQbqsjkcse_xfsynsebnlj, "0.00");
        param.put(SQxfsbqybtse_xfsynsebnlj, "0.00");
        param.put(SQcswhjssbqybtse_xfsynsebnlj, "0.00");
        param.put(SQjyffjbqybtfe_xfsynsebnlj, "0.00");
        param.put(SQdfjyfjbqybtfe_xfsynsebnlj, "0.00");

        //如果不是一月，就带入上期申报表数据
        int monthOfDate = DateUtils.getMonthOfDate(DateUtils.stringToDate2(skssqq));
        // Outside January, the prior period's values overwrite the defaults key by key. An empty
        // result leaves the defaults untouched.
        if (1 != monthOfDate) {
            Map<String, BigDecimal> lastPeriodTcctDetailDataMap = queryPrePeriodTcctDetailData(Long.parseLong(orgId), DateUtils.stringToDate2(skssqq), DateUtils.stringToDate2(skssqz), templateType);
            if(lastPeriodTcctDetailDataMap.size()>0){
                Iterator<Map.Entry<String, BigDecimal>> iterator = lastPeriodTcctDetailDataMap.entrySet().iterator();
                while (iterator.hasNext()){
                    Map.Entry<String, BigDecimal> item = iterator.next();
                    param.put(item.getKey(),item.getValue().toString());
                }
            }
        }
        //获取草稿数据，带出汇总纳税分配比例
        String draftType = "draft_unit_xfs";
        // The summary template looks up the summary draft type. Every other template uses the unit
        // draft type.
        if ("xfsjfj_sbb_hz".equals(templateType)) {
            draftType = "draft_unit_xfs_hz";
        }
        DynamicObject dynamicObject = YbnsrServiceHelper.queryMultiDeclareMain(MultiTableEnum.TSD001.getDeclareMainTable(), Long.parseLong(orgId), draftType, skssqq, skssqz, null);
        if (dynamicObject != null) {
            Long draftid = dynamicObject.getLong("id");
            param.put(xfssbgldg_draftid, draftid.toString());

            QFilter qFilter = new QFilter("draftid", "=", draftid)
                        .and("org", "=", Long.parseLong(orgId));
            // Only the id is queried here, so the full policy is loaded next to reach its org
            // entry rows.
            DynamicObject policyBill = QueryServiceHelper.queryOne("tcct_unit_draft_policy", "id", qFilter.toArray());
            if (policyBill != null) {
                long policyid = policyBill.getLong("id");
                DynamicObject policy = BusinessDataServiceHelper.loadSingle(policyid, "tcct_unit_draft_policy");
                DynamicObjectCollection orgentryentity = policy.getDynamicObjectCollection("orgentryentity");
                Iterator iterator = orgentryentity.iterator();
                while (iterator.hasNext()) {
                    DynamicObject hzRow = (DynamicObject) iterator.next();
                    // The first row whose declaration is 2 supplies the ratio and stops the loop.
                    // A null ratio is written as 0, and when no row matches, the ratio key stays
                    // absent.
                    if ("2".equals(hzRow.getString("declaration"))) {
                        BigDecimal ratio = hzRow.getBigDecimal("fpbl");
                        // toPlainString avoids exponent notation, so a ratio held as 1E+1 is
                        // written as 10.
                        param.put(hznsqyxfsfpb_fpbl, ratio == null ? "0" : ratio.toPlainString());
                        break;
                    }

                }
            }
        }
        return param;
    }

    /**
     * 是否增值税一般纳税人：依次按企业所得税年报、登记注册类型、上期消费税申报表判断
     *
     * @param param
     * @param orgId
     * @param skssqq
     * @param skssqz
     */
    private void setXfszzsybnsr(Map<String, String> param, String orgId, String skssqq, String skssqz) {
        // Relies on setXfszzsxgmnsr having run first. A small-scale value of 1 forces an empty
        // general-taxpayer flag and skips every lookup.
        if ("1".equals(param.get("xfszzsxgmnsr"))) {
            param.put("xfszzsybnsr", "");
            return;
        }
        int monthOfDate = DateUtils.getMonthOfDate(DateUtils.stringToDate2(skssqq));
        Date startDate;
        Date endDate;
        // Periods starting after June use the previous calendar year's annual report, and earlier
        // periods the year before that. For example, a period starting in August looks one year
        // back, and one starting in March looks two years back.
        if (monthOfDate > 6) {
            Date date = DateUtils.addYear(DateUtils.stringToDate2(skssqq), -1);
            startDate = DateUtils.getFirstDateOfYear(date);
            endDate = DateUtils.getLastDateOfYear(date);
        } else {
            Date date = DateUtils.addYear(DateUtils.stringToDate2(skssqq), -2);
            startDate = DateUtils.getFirstDateOfYear(date);
            endDate = DateUtils.getLastDateOfYear(date);
        }
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter startDateFilter = new QFilter("skssqq", "=", startDate);
        QFilter endDateFilter = new QFilter("skssqz", "=", endDate);
        QFilter typeFilter = new QFilter("type", "=", "qysdsnb");
        QFilter declareFilter = new QFilter("declarestatus", "=", "declared");
        //查询已申报的企业所得税年报
        DynamicObject annualReport = QueryServiceHelper.queryOne("tcvat_nsrxx", "id", new QFilter[]{orgFilter, startDateFilter, endDateFilter, typeFilter, declareFilter});
        if (annualReport != null) {
            //取年报中的xxwlqy标识
            DynamicObject annualBasicInfo = QueryServiceHelper.queryOne("tccit_qysds_a000000", "xxwlqy", new QFilter[]{new QFilter("sbbid", "=", annualReport.getString("id"))});
            // An xxwlqy value of 1 sets the flag to 0 and ends the method. Any other value, or no
            // report, falls through to the registration-type check.
            if (annualBasicInfo != null && "1".equals(annualBasicInfo.getString("xxwlqy"))) {
                param.put("xfszzsybnsr", "0");
                return;
            }
        }
        //按税务主体的登记注册类型判断
        DynamicObject accorgObj = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId)).getData();
        // Registration type numbers 410 through 413 set the flag to 1 and return.
        if (accorgObj != null && Arrays.asList("410", "411", "412", "413").contains(accorgObj.getDynamicObject("registertype").getString("number"))) {
            param.put("xfszzsybnsr", "1");
            return;
        }
        //非7月时取上期消费税申报表中的值
        if (monthOfDate != 7) {
            int monthDiff = DateUtils.getMonthDiff(DateUtils.stringToDate2(skssqq), DateUtils.stringToDate2(skssqz));
            Date date = DateUtils.addMonth(DateUtils.stringToDate2(skssqq), -1);
            //按季或按月确定上期
            if (monthDiff > 1) {
                startDate = DateUtils.getFirstDateOfSeason(date);
                endDate = DateUtils.getLastDateOfSeason(date);
            } else {
                startDate = DateUtils.getFirstDateOfMonth(date);
                endDate = DateUtils.getLastDateOfMonth(date);
            }
            // These range filters accept any xfsjfj declaration lying within that month or
            // quarter, and queryOne returns a single match.
            startDateFilter = new QFilter("skssqq", ">=", startDate);
            endDateFilter = new QFilter("skssqz", "<=", endDate);
            typeFilter = new QFilter("templatetype", "=", "xfsjfj");
            DynamicObject lastDeclareMain = QueryServiceHelper.queryOne("tpo_declare_main_tsc", "id", new QFilter[]{orgFilter, startDateFilter, endDateFilter, typeFilter});
            if (lastDeclareMain != null) {
                QFilter qFilter = new QFilter("entryid", "=", lastDeclareMain.getLong("id"));
                // The previous declaration's own stored cell for this flag is copied as it is.
                QFilter qFilter1 = new QFilter("cellnumber", "=", "xfsfourthrow#xfszzsybnsr");
                DynamicObject lastDetail = QueryServiceHelper.queryOne("tpo_declare_detail_tsc", "value", new QFilter[]{qFilter, qFilter1});
                if (lastDetail != null) {
                    param.put("xfszzsybnsr", lastDetail.getString("value"));
                    return;
                }
            }
        }
        // An empty string is the result when no rule decided the flag.
        param.put("xfszzsybnsr", "");
    }

    /**
     * 是否小规模纳税人：增值税税种启用时，按变更记录中的纳税人类型判断
     *
     * @param param
     * @param orgId
     * @param skssqz
     */
    private void setXfszzsxgmnsr(Map<String, String> param, String orgId, String skssqz) {
        // Only the first returned tax-main record is examined, and only an enabled zzs category
        // entry leads on to the change-record check.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(orgId)));
        if (result.isSuccess() && !CollectionUtils.isEmpty(result.getData())) {
            DynamicObject taxMain = result.getData().get(0);
            DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
            Optional<DynamicObject> taxtype = categoryentryentity.stream().filter(
                            e -> "zzs".equals(e.getString("taxtype")))
                    .filter(e -> "1".equals(e.getString("enable")))
                    .findFirst();
            if (taxtype.isPresent()) { //增值税税种
                //查询变更记录
                DynamicObject object = OrgChangeRecordUtil.loadChangeRecord(orgId, DateUtils.stringToDate2(skssqz));
                // The change record loaded for the period end decides the flag: xgmnsr gives 1 and
                // any other taxpayer type gives 0. A failed query, no enabled entry or no record
                // leaves an empty string.
                if (object != null) {
                    if ("xgmnsr".equals(object.getString("taxpayertype"))) { //小规模纳税人
                        param.put("xfszzsxgmnsr", "1");
                    } else {
                        param.put("xfszzsxgmnsr", "0");
                    }
                    return;
                }
            }
        }
        param.put("xfszzsxgmnsr", "");
    }

    /**
     * Writes lastentryid as the id of the same template's declaration for the preceding month or
     * quarter, or 0 when none is found.
     */
    private void setLastEntryId(Map<String, String> param, String orgId, String skssqq, String skssqz, String templateType) {

        Date startdate = DateUtils.stringToDate(skssqq);
        Date laststartdate;
        Date lastenddate;
        // A month difference below 3 is handled as monthly, so a quarterly start month of 4
        // looks back to a start month of 1 and the end of that quarter.
        int monthDiff = DateUtils.getMonthDiff(startdate, DateUtils.stringToDate(skssqz));
        if (monthDiff < 3) { // 月申报
            laststartdate = DateUtils.addMonth(startdate, -1);
            lastenddate = DateUtils.getLastDateOfMonth(laststartdate);
        } else { // 季度申报
            // Quarterly periods step back three months and end on the last day of that quarter.
            laststartdate = DateUtils.addMonth(startdate, -3);
            lastenddate = DateUtils.getLastDateOfSeason(laststartdate);
        }
        DynamicObject dyo = YbnsrService.queryMultiDeclareMain("tpo_declare_main_tsc",
                Long.parseLong(orgId), templateType, DateUtils.format(laststartdate), DateUtils.format(lastenddate), new HashMap<>());
        param.put("lastentryid", dyo == null ? "0" : dyo.getString("id"));
    }

    /**
     * Sets the three rate keys to 0.00, then replaces each one whose flag is enabled on the first
     * enabled fjsf category entry. A failed query, or no such entry, keeps all three at 0.00.
     */
    private void getSfl(Map<String, String> param, String orgId, String skssqq, String skssqz) {
        param.put(XFS_CSWHJSS_SFL, "0.00");
        param.put(XFS_JYFFJ_SFL, "0.00");
        param.put(XFS_DFJYFJ_SFL, "0.00");
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainFjsfByOrgId(Collections.singletonList(Long.parseLong(orgId)));
        if (result.isSuccess() && !CollectionUtils.isEmpty(result.getData())) {
            DynamicObject taxMain = result.getData().get(0);
            DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
            Optional<DynamicObject> taxtype = categoryentryentity.stream().filter(
                            e -> "fjsf".equals(e.getString("taxtype")))
                    .filter(e -> "1".equals(e.getString("enable")))
                    .findFirst();
            if (taxtype.isPresent()) { //附加税费税种
                DynamicObject object = taxtype.get();
                // These locals are read from the enabled category entry itself, not from the map.
                String cswhjssenable = object.getString("cswhjssenable");
                String jyffjenable = object.getString("jyffjenable");
                String dfjyffjenable = object.getString("dfjyffjenable");

                // An assist entry must start on or before the period start, and either end on or
                // after the period end or have no end date, so it covers the whole period.
                QFilter startdateFilter = new QFilter("entryentity.startdate", "<=", DateUtils.stringToDate2(skssqq)).
                        and(new QFilter("entryentity.enddate", ">=", DateUtils.stringToDate2(skssqz)).
                                or(new QFilter("entryentity.enddate", "is null", null)));
                if ("1".equals(cswhjssenable)) { //如果‘城市维护建设税’的税率处于启用状态
                    String orgplace = object.getString("orgplace");
                    QFilter numberFilter = new QFilter("number", "=", "CSWHJSS");
                    // The city rate is further narrowed by matching the localized place text
                    // inside filterwhere, so the resource string must match what the assist data
                    // stores.
                    QFilter filterwhereFilter = new QFilter("entryentity.filterwhere", "like", "%" + getOrgPlace(orgplace) + "%");
                    QFilter[] qFilters = new QFilter[]{numberFilter, startdateFilter, filterwhereFilter};
                    param.put("xfscswhjsssfl", getTcvatAssist(qFilters));
                }
                if ("2".equals(jyffjenable)) { //如果‘教育费附加’的税率处于启用状态
                    QFilter numberFilter = new QFilter("number", "=", "JYFFJ");
                    QFilter[] qFilters = new QFilter[]{numberFilter, startdateFilter};
                    param.put("xfsjyffjsfl", getTcvatAssist(qFilters));
                }
                if ("3".equals(dfjyffjenable)) { //如果‘地方教育费附加’的税率处于启用状态
                    QFilter numberFilter = new QFilter("number", "=", "DFJYFJ");
                    QFilter[] qFilters = new QFilter[]{numberFilter, startdateFilter};
                    param.put("xfsdfjyfjsfl", getTcvatAssist(qFilters));
                }
            }
        }
    }

    private String getOrgPlace(String orgplace) {
        // Unknown place codes fall back to the same text as cityarea.
        switch (orgplace) {
            case "cityarea":
                return ResManager.loadKDString("市区", "TcctInitParams_0", "taxc-tcct");
            case "nocityarea":
                return ResManager.loadKDString("县城、镇", "TcctInitParams_1", "taxc-tcct");
            case "otherarea":
                return ResManager.loadKDString("其他", "TcctInitParams_2", "taxc-tcct");
            default:
                return ResManager.loadKDString("市区", "TcctInitParams_0", "taxc-tcct");
        }
    }

    /**
     * Takes the first matching assist row's fvalue1 as a percentage and converts it to a fraction
     * with two decimals, rounded half up. For example, 7 becomes 0.07, and 1.5 gives 0.015, which
     * rounds to 0.02. No match returns 0.00, and a non-numeric value makes the BigDecimal
     * constructor throw.
     */
    private String getTcvatAssist(QFilter[] qFilters) {
        DynamicObjectCollection tcvatAssist = QueryServiceHelper.query("tpo_tcvat_assist", "entryentity.fvalue1 as value", qFilters);
        if (CollectionUtils.isEmpty(tcvatAssist)) {
            return "0.00";
        }
        String value = tcvatAssist.get(0).getString("value");
        BigDecimal rate = new BigDecimal(value).divide(BigDecimal.valueOf(100), 2, BigDecimal.ROUND_HALF_UP);
        return String.valueOf(rate);
    }

    /**
     * Returns an empty map when no previous declaration exists or the data query fails, so the
     * caller keeps its zero defaults.
     */
    private Map<String,BigDecimal> queryPrePeriodTcctDetailData(Long taxorg, Date startDate, Date endDate, String templateType){
        HashMap<String, BigDecimal> result = new HashMap<>(4);
        int monthDiff =  DateUtils.getMonthDiff(startDate,endDate);
        //上期时间
        Date start = DateUtils.addMonth(startDate, -monthDiff);
        Date end = DateUtils.getLastDateOfMonth2(DateUtils.addMonth(endDate, -monthDiff));
        //查询主表
        DynamicObject dynamicObject = YbnsrServiceHelper.queryMultiDeclareMain(MultiTableEnum.TSCOO1.getDeclareMainTable(), taxorg, templateType, DateUtils.format(start), DateUtils.format(end), null);
        if(dynamicObject != null){
            Long sbbid = dynamicObject.getLong("id");
            // 获取申报表的数据
            TaxResult taxResult = DeclareDataServiceHelper.queryDeclareData(MultiTableEnum.TSCOO1.getModelId(), sbbid);
            if (taxResult.isSuccess() && taxResult.getData() != null) {
                DeclareResponseModel declareResponseModel = (DeclareResponseModel) taxResult.getData();
                Map<String, String> data = declareResponseModel.getData();
                //减免及扣除税额
                result.put(SQbqjmse_xfsynsebnlj,new BigDecimal(data.getOrDefault("bqjmse#xfsynsebnlj","0.00")));
                result.put(SQxfsqmldse_xfsbqsfe,new BigDecimal(data.getOrDefault("xfsqmldse#xfsbqsfe","0.00")));
                result.put(SQbqzykcse_xfsynsebnlj,new BigDecimal(data.getOrDefault("bqzykcse#xfsynsebnlj","0.00")));
                result.put(SQbqsjkcse_xfsynsebnlj,new BigDecimal(data.getOrDefault("bqsjkcse#xfsynsebnlj","0.00")));
                //消费税应补（退）税额
                result.put(SQxfsbqybtse_xfsynsebnlj,new BigDecimal(data.getOrDefault("xfsbqybtse#xfsynsebnlj","0.00")));
                //城市维护建设税 附加税费
                result.put(SQcswhjssbqybtse_xfsynsebnlj,new BigDecimal(data.getOrDefault("cswhjssbqybtse#xfsynsebnlj","0.00")));
                //教育费附加 附加税费
                result.put(SQjyffjbqybtfe_xfsynsebnlj,new BigDecimal(data.getOrDefault("jyffjbqybtfe#xfsynsebnlj","0.00")));
                //地方教育费附加 附加税费
                result.put(SQdfjyfjbqybtfe_xfsynsebnlj,new BigDecimal(data.getOrDefault("dfjyfjbqybtfe#xfsynsebnlj","0.00")));
            }
        }
        return result;
    }
}
