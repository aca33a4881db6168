/*
 * Builds the rows of one dynamic table in a consumption-tax working paper from configured fetch
 * rules. For each date in the period range, each tax organization in scope and each rule bound to
 * a taxable consumer good, it runs two asynchronous fetches (sales amount and quantity), groups
 * their details by dimension key, and emits one row map plus two cell summaries per key. Each row
 * gets rates, computed tax and adjustments from the existing cell values. Rows are then sorted and
 * the summary list is realigned to the new order before both are returned.
 */
package kd.taxc.tcct.business.draft.fetchdata.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcct.common.dto.DraftDynamicRowDto;
import kd.taxc.tcct.common.dto.DraftFetchResultDto;
import kd.taxc.tcct.common.dto.TcctDraftEngineModel;
import kd.taxc.tcct.common.dto.TcctRuleFetchDetailDto;
import kd.taxc.tcct.common.utils.CommonUtils;

public class SaleRuleEngine extends AbstractRuleEngine {
    /**
     * Dynamic row group that every row, cell key and summary in this engine belongs to; all column
     * keys share the "xfsdgxsmx_dt#" prefix.
     */
    private String dynamicRowNo="xfsdgxsmx_dt#1";
    private static Log logger = LogFactory.getLog(SaleRuleEngine.class);
    @Override
    protected DraftFetchResultDto execute() throws Exception {
        // Logs any failure before rethrowing it unchanged, so callers still see the original
        // exception.
        try{
            return doExecute();
        }catch(Exception e){
            logger.error("SaleRuleEngine execute error!",e);
            throw e;
        }
    }

    /**
     * Returns null when no engine model is set; otherwise the policy object, its entries and the
     * engine model's custom map are assumed present.
     */
    private DraftFetchResultDto doExecute() throws InterruptedException, ExecutionException {
        TcctDraftEngineModel engineModel = getEngineModel();
        if (engineModel == null) {
            logger.info("Params error SaleRuleEngine execute");
            return null;
        }
        DraftDynamicRowDto draftDynamicRowDTO = engineModel.getDraftDynamicRowDTO();
        Long orgId = draftDynamicRowDTO.getOrgId();
        //本期开始时间
        Date startDate = draftDynamicRowDTO.getStartDate();
        //本期截至时间
        Date endDate = draftDynamicRowDTO.getEndDate();
        //底稿用途
        String draftPurpose = draftDynamicRowDTO.getDraftPurpose();
        //获取申报模型
        DynamicObject policyDynObj = draftDynamicRowDTO.getPolicyDynObj();
        // Unchecked cast: the engine's custom map must hold a String-to-String map under this key,
        // which is passed on to map row columns to summaries.
        Map<String, String> identityColumnMap = (Map<String, String>) engineModel.getCustom().get("identityColumnMap");
        //原值
        Map<String,RuleFetchCellSummaryDto> cellSummaryDtoMap=getCellSummaryDtoMap(draftDynamicRowDTO, dynamicRowNo);
        String declaretype = policyDynObj.getString("declaretype");
        String deadline = policyDynObj.getString("deadline");
        //获取范围内组织map
        Map<Long, DynamicObject> orgMap = getTaxOrgMap(orgId, policyDynObj);
        List<Long> taxorglist=new ArrayList<Long>(16);
        taxorglist.addAll(orgMap.keySet());
        // Each returned date is widened below to its whole month, so two dates in the same month
        // would produce that month's rows twice.
        List<Date> datesOfRange = CommonUtils.getDatesOfRange(startDate,endDate);
        //根据组织获取规则
        Map<Long, List<DynamicObject>> ruleMap = getRuleMap( "tcct_sbxrule", draftPurpose, taxorglist , policyDynObj);
        List<RuleFetchCellSummaryDto> summaryList=new ArrayList<RuleFetchCellSummaryDto>(16);
        List<Map<String, String>> rowList = new ArrayList<>();
        for (Date date : datesOfRange) {
            for (Long taxorg : taxorglist) {
                List<DynamicObject> ruleList=ruleMap.get(taxorg);
                if(EmptyCheckUtils.isNotEmpty(ruleList)) {
                    List<Object> ruleids = ruleList.stream().map(ruleObj -> ruleObj.get("id")).collect(Collectors.toList());
                    // One query per organization loads the rate fields of all its rules at once
                    // instead of per rule.
                    DynamicObjectCollection query = QueryServiceHelper.query("tcct_sbxrule",
                            "id,ysxfp.proportionaltaxrate,ysxfp.quotaunit,ysxfp.quotataxrate",
                            new QFilter[]{new QFilter("id", "in", ruleids.toArray())});
                    // Keyed by id string; Collectors.toMap throws IllegalStateException if the
                    // query returns the same id twice.
                    Map<String, DynamicObject> taxrateMap = query.stream().collect(Collectors.toMap(queryRow -> queryRow.getString("id"), queryRow -> queryRow));
                    if (ruleList != null && ruleList.size() > 0) {
                        for (DynamicObject rule : ruleList) {
                            //未配置应税消费品的规则跳过
                            if (rule.get("ysxfp") == null) {
                                continue;
                            }
                            // Fetch window is the full calendar month containing the date, e.g.
                            // any day in March gives March 1 to March 31.
                            Date firstDateOfMonth= DateUtils.getFirstDateOfMonth(date);
                            Date lastDateOfMonth=DateUtils.getLastDateOfMonth(date);
                            // Sales amounts come from the rule's "entryentity" entries and
                            // quantities from "entryentity1"; each list holds pending results for
                            // one target cell.
                            List<Future<Object>> xseFutures = buildListFuture(engineModel, taxorg, rule, firstDateOfMonth, lastDateOfMonth, "entryentity", "xfsdgxsmx_dt#xfsdgxsmx_xse");
                            List<Future<Object>> xsslFutures = buildListFuture(engineModel, taxorg, rule, firstDateOfMonth, lastDateOfMonth, "entryentity1", "xfsdgxsmx_dt#xfsdgxsmx_fdxssl");
                            Map<String, Map<String, Object>> xseMap = getFutureResultMap(xseFutures);
                            Map<String, Map<String, Object>> xsslMap = getFutureResultMap(xsslFutures);
                            //找到任一存在的明细，取维度方案
                            TcctRuleFetchDetailDto any = findAny(xseMap, xsslMap);
                            if (any == null) {
                                continue;
                            }
                            // The dimension plan of whichever detail was found is used to group
                            // both result maps, so amount and quantity rows with the same key land
                            // in one output row.
                            Long dimensionplan = any.getDimensionplan();
                            Map<String, List<TcctRuleFetchDetailDto>> xseDimensionGroup = getDimensionGroup(dimensionplan, xseMap);
                            Map<String, List<TcctRuleFetchDetailDto>> xsslDimensionGroup = getDimensionGroup(dimensionplan, xsslMap);
                            HashSet<String> keyset = getKeySet(xseDimensionGroup, xsslDimensionGroup);
                            logger.info("dimensionplan:{},taxorg:{},rulename:{},keyset:{}", dimensionplan, taxorg, rule.get("name"), keyset);
                            for (String key : keyset) {
                                // A key may be present in only one grouping; the summary for the
                                // other side is still built from the same key.
                                RuleFetchCellSummaryDto xseSummaryDto = buildSummaryDto(taxorg, rule, xseDimensionGroup, key, "xfsdgxsmx_dt#xfsdgxsmx_xse");
                                RuleFetchCellSummaryDto xsslSummaryDto = buildSummaryDto(taxorg, rule, xsslDimensionGroup, key, "xfsdgxsmx_dt#xfsdgxsmx_fdxssl");
                                // Supplies the accounting org, business dimension and plan for the
                                // row; each falls back to "0" when null.
                                TcctRuleFetchDetailDto detailDto = findFirstDetail(key, xseDimensionGroup, xsslDimensionGroup);
                                HashMap<String, String> rowMap = new HashMap<String, String>(16);
                                //所属期
                                rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_sssq", DateUtils.format(firstDateOfMonth, "yyyy-MM"));
                                // Payment deadline comes from the declaration model and is the
                                // same for every row.
                                rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_jnqx", deadline);
                                //填报组织
                                rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_swzz", taxorg.toString());
                                //纳税组织
                                rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_zzbm", taxorg.toString());
                                // Declaration type "2" takes level and declaration method from the
                                // organization's policy entry; every other type writes "1" for
                                // both.
                                if ("2".equals(declaretype)) {
                                    //层级
                                    DynamicObject policyEntryRow = orgMap.get(taxorg);
                                    rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_cj", policyEntryRow.getString("levelname"));
                                    //申报方式
                                    rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_sbfs", policyEntryRow.getString("declaration"));
                                } else {
                                    rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_cj", "1");
                                    rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_sbfs", "1");
                                }
                                //核算组织
                                rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_hszz", detailDto.getAccountOrg() == null ? "0" : detailDto.getAccountOrg());
                                //业务维度
                                rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_ywwd", detailDto.getDemension() == null ? "0" : detailDto.getDemension());
                               //规则
                                rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_ruleid", rule.getString("id"));
                                //维度方案
                                rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_taxplanid", detailDto.getDimensionplan() == null ? "0" : detailDto.getDimensionplan().toString());
                                //业务名称
                                rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_ywmc", rule.getString("name"));
                                //消费品名称
                                rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_ysxfspmc", rule.getString("ysxfp.id"));
                                //消费品编码
                                rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_ysxfspbm", rule.getString("ysxfp.number") == null ? "" : rule.getString("ysxfp.number"));
                                //纳税义务发生时间
                                rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_zshj", rule.getString("taxpoint.id"));
                                //计税方式
                                String taxabletype = rule.getString("ysxfp.taxabletype");
                                rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_jslx", taxabletype);
                                // 1-based index this row will have in rowList, since the row is
                                // appended at the end of this iteration; the summaries record it
                                // so they can be matched to the row later.
                                int rowNum = rowList.size() + 1;
                                setReportItemWithRowIndex(xseSummaryDto, rowNum);
                                setReportItemWithRowIndex(xsslSummaryDto, rowNum);
                                // Summaries are registered before the adjustment and tax columns
                                // are written into rowMap.
                                addToSummaryList(dynamicRowNo, identityColumnMap, summaryList, rowMap, xseSummaryDto, xsslSummaryDto);
                                //加上调整金额
                                BigDecimal xseAmount = addAdjustAmount(cellSummaryDtoMap, xseSummaryDto);
                                BigDecimal xsslCount = addAdjustAmount(cellSummaryDtoMap, xsslSummaryDto);
                                // Taxable type "1" uses both the ad valorem and the quota part,
                                // "3" only ad valorem, "2" only quota; any other value leaves both
                                // at zero and total tax "0".
                                BigDecimal xfsdgxsmx_cjjsynse = BigDecimal.ZERO;
                                //销售额
                                if ("1".equals(taxabletype) || "3".equals(taxabletype)) {
                                    //从映射中获取比例税率
                                    String taxrate = taxrateMap.get(rule.getString("id")).getString("ysxfp.proportionaltaxrate");
                                    //比例税率转换为保留4位小数
                                    BigDecimal rate = convertRateToBigdecimal(taxrate, 4);
                                    rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_blsl", rate.toPlainString());
                                    rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_xse", xseAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
                                    // Example: amount 1000.005 at a converted rate of 0.1000
                                    // writes sales "1000.01" and tax 100.0005 rounded half-up to
                                    // "100.00".
                                    xfsdgxsmx_cjjsynse = xseAmount.multiply(rate).setScale(2, BigDecimal.ROUND_HALF_UP);
                                    rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_cjjsynse", xfsdgxsmx_cjjsynse.toPlainString());
                                }
                                BigDecimal xfsdgxsmx_cljsynse = BigDecimal.ZERO;
                                if ("1".equals(taxabletype) || "2".equals(taxabletype)) {
                                    // Quota rate and unit come from the same preloaded rule row as
                                    // the proportional rate.
                                    String taxrate = taxrateMap.get(rule.getString("id")).getString("ysxfp.quotataxrate");
                                    String quotaunit = taxrateMap.get(rule.getString("id")).getString("ysxfp.quotaunit");
                                    BigDecimal rate = convertRateToBigdecimalNoPercent(taxrate, 2);
                                    rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_fdjldw", quotaunit);
                                    rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_desl", rate.toPlainString());
                                    // Quantity is shown with four decimals, e.g. 250.12345 becomes
                                    // "250.1235", but tax uses the unrounded value.
                                    rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_fdxssl", xsslCount.setScale(4, BigDecimal.ROUND_HALF_UP).toPlainString());
                                    // Example: 250.12345 times a quota rate of 0.50 is 125.061725,
                                    // stored as "125.06".
                                    xfsdgxsmx_cljsynse = xsslCount.multiply(rate).setScale(2, BigDecimal.ROUND_HALF_UP);
                                    rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_cljsynse", xfsdgxsmx_cljsynse.toPlainString());
                                }
                                // Total tax is the sum of both parts, e.g. 125.06 + 100.00 gives
                                // "225.06"; with one part unused its zero adds nothing.
                                rowMap.put("xfsdgxsmx_dt#xfsdgxsmx_ynse", xfsdgxsmx_cljsynse.add(xfsdgxsmx_cjjsynse).toPlainString());
                                rowList.add(rowMap);
                            }
                        }
                    }
                }
            }
        }
            // Snapshot of the pre-sort order, which the summary row indexes still refer to.
            List<Map<String, String>> originalRowList = new ArrayList<>(rowList);
            //按所属期和消费品编码排序
            sortRowList(rowList);
            // Uses the snapshot and the sorted list to renumber and reorder summaries so their row
            // indexes match the sorted rows.
            reorderSummaryListAfterSort(rowList,originalRowList,summaryList,dynamicRowNo,identityColumnMap);
            DynamicRowModel dynamicRowModel = new DynamicRowModel();
            dynamicRowModel.setDynRowNo(dynamicRowNo);
            dynamicRowModel.setRowList(rowList);
            return new DraftFetchResultDto(dynamicRowModel,summaryList);
    }

    /**
     * Sorts in place; Collections.sort is stable, so rows with equal period and goods code keep
     * their fetch order.
     */
    public void sortRowList(List<Map<String, String>> rowList){
        // 先按所属期字符串比较，再按消费品编码比较
        Collections.sort(rowList, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> o1, Map<String, String> o2) {
                // Periods are "yyyy-MM" strings, so lexical order equals chronological order.
                int sssqCompare = o1.get("xfsdgxsmx_dt#xfsdgxsmx_sssq").compareTo(o2.get("xfsdgxsmx_dt#xfsdgxsmx_sssq"));
                if (sssqCompare != 0) {
                    return sssqCompare;
                }
                // Goods code is never null here because a missing number was stored as an empty
                // string, which sorts first.
                return o1.get("xfsdgxsmx_dt#xfsdgxsmx_ysxfspbm").compareTo(o2.get("xfsdgxsmx_dt#xfsdgxsmx_ysxfspbm"));
            }
        });
    }
}
