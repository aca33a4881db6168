/*
 * Builds the draft rows of the xfsdgwgkc_dt dynamic table for each date in the draft range, each
 * tax organization under the policy and each tcct_wgkcrule rule of that organization. Each rule's
 * rows are filled from six rule-fetch queries. One row is made per dimension key found in those
 * results. Each row holds organization, rule and product cells, opening balances carried over from
 * the previous period's filed TSD001 declaration, current amounts and quantities with adjustments,
 * and deductible tax at the product's proportional or quota rate. Six cell summaries are collected
 * with each row and stamped with its position. After all rows exist they are sorted by month and
 * product code, and the summaries are reordered to match.
 */
package kd.taxc.tcct.business.draft.fetchdata.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcct.common.dto.DraftDynamicRowDto;
import kd.taxc.tcct.common.dto.DraftFetchResultDto;
import kd.taxc.tcct.common.dto.TcctDraftEngineModel;
import kd.taxc.tcct.common.dto.TcctRuleFetchDetailDto;
import kd.taxc.tcct.common.utils.CommonUtils;

/**
 * Each row built here is a HashMap keyed by "xfsdgwgkc_dt#<field>" with string values, which is
 * also the form that sortRowList and the unindexed getLastKey read.
 */
public class WgkcRuleEngine extends AbstractRuleEngine {
    /**
     * Names the dynamic table throughout: it selects the cell summaries, labels the returned
     * DynamicRowModel, and picks out the one dynamic row list read from the previous declaration.
     */
    private String dynamicRowNo = "xfsdgwgkc_dt#1";
    private static Log logger = LogFactory.getLog(WgkcRuleEngine.class);

    /**
     * Any exception is logged and passed on to the caller.
     */
    @Override
    protected DraftFetchResultDto execute() throws Exception {
        try {
            return doExecute();
        } catch (Exception e) {
            logger.error("WgkcRuleEngine execute error!", e);
            throw e;
        }
    }

    /**
     * Returns null when there is no engine model; otherwise it returns a result whose row list is
     * empty when no rule yields fetch results. Checked exceptions propagate to execute, which logs
     * them.
     */
    private DraftFetchResultDto doExecute() throws InterruptedException, ExecutionException {

        TcctDraftEngineModel engineModel = getEngineModel();
        if (engineModel == null) {
            logger.info("Params error WgkcRuleEngine execute");
            return null;
        }
        DraftDynamicRowDto draftDynamicRowDTO = engineModel.getDraftDynamicRowDTO();
        Long orgId = draftDynamicRowDTO.getOrgId();
        Date startDate = draftDynamicRowDTO.getStartDate();// 开始时间
        Date endDate = draftDynamicRowDTO.getEndDate();// 结束时间
        String draftPurpose = draftDynamicRowDTO.getDraftPurpose(); // 草稿生成用途
        DynamicObject policyDynObj = draftDynamicRowDTO.getPolicyDynObj();  // 纳税策略申报方式配置
        String templateType = draftDynamicRowDTO.getTemplateType();    // 适用租户模板
        // The identity column map is taken unchecked from the engine model's custom map under
        // "identityColumnMap" and is only passed on to the summary helpers.
        Map<String, String> identityColumnMap = (Map<String, String>) engineModel.getCustom().get("identityColumnMap");// 身份列
        // Existing cell summaries for this table; they are passed with each fetched summary to
        // addAdjustAmount, whose results are the current-period figures written below.
        Map<String, RuleFetchCellSummaryDto> cellSummaryDtoMap = getCellSummaryDtoMap(draftDynamicRowDTO, dynamicRowNo);
        String declaretype = policyDynObj.getString("declaretype");
        String deadline = policyDynObj.getString("deadline");
        // Tax organizations covered by the policy, keyed by id; when declaretype is "2", each
        // value also supplies the level and declaration cells of that organization's rows.
        Map<Long, DynamicObject> orgMap = getTaxOrgMap(orgId, policyDynObj);
        List<Long> taxorglist = new ArrayList<>(16);
        taxorglist.addAll(orgMap.keySet());
        List<Date> datesOfRange = CommonUtils.getDatesOfRange(startDate, endDate);
        // Rules of tcct_wgkcrule grouped by tax organization; an organization with no rules
        // contributes no rows.
        Map<Long, List<DynamicObject>> ruleMap = getRuleMap("tcct_wgkcrule", draftPurpose, taxorglist, policyDynObj);
        // Previous-period closing area and closing quantity, read once for orgId. They are keyed
        // by organization, rule name, product, accounting org, dimension and field name, and
        // current rows look up their opening balances here.
        Map<String, BigDecimal> lastPeriodWgkcDraftDetailDataMap = queryPrePeriodWgkcDraftDetailData(orgId, startDate, endDate,
                templateType, Arrays.asList(
                        "xfsdgwgkc_cjjs51234qmkcwgysxfpmj",
                        "xfsdgwgkc_cljs12891011qmkcwgysxfpsl"
                ));
        List<RuleFetchCellSummaryDto> summaryList = new ArrayList<>(16);
        List<Map<String, String>> rowList = new ArrayList<>();
        // Row order before sorting follows these loops: date, then organization, then rule, then
        // dimension key in HashSet iteration order.
        for (Date date : datesOfRange) {
            for (Long taxorg : taxorglist) {
                List<DynamicObject> ruleList = ruleMap.get(taxorg);
                if (EmptyCheckUtils.isNotEmpty(ruleList)) {
                    List<Object> ruleids = ruleList.stream().map(a -> a.get("id")).collect(Collectors.toList());
                    // Reads the proportional rate, quota rate and quota unit of ysxfp for all of
                    // this organization's rules in one query, rather than once per rule.
                    DynamicObjectCollection query = QueryServiceHelper.query("tcct_wgkcrule", "id,ysxfp.proportionaltaxrate,ysxfp.quotaunit,ysxfp.quotataxrate", new QFilter[]{new QFilter("id", "in", ruleids.toArray())});
                    // Keyed by the rule id as a string, so the lookups below use
                    // rule.getString("id"); Collectors.toMap throws IllegalStateException if the
                    // same id comes back twice.
                    Map<String, DynamicObject> taxrateMap = query.stream().collect(Collectors.toMap(a -> a.getString("id"), b -> b));
                    if (ruleList != null && ruleList.size() > 0) {
                        for (DynamicObject rule : ruleList) {
                            // Rules with no ysxfp are skipped, since ysxfp supplies the code, tax
                            // type and rates that the row needs.
                            if (rule.get("ysxfp") == null) {
                                continue;
                            }
                            // Each fetch covers the whole calendar month containing the date, from
                            // its first to its last day.
                            Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(date);
                            Date lastDateOfMonth = DateUtils.getLastDateOfMonth(date);
                            // Six fetches per rule, each pairing an entry of the rule with the
                            // table cell it fills: three for the cjjs area columns 2 to 4 and
                            // three for the cljs quantity columns 9 to 11.
                            List<Future<Object>> futures1 = buildListFuture(engineModel, taxorg, rule, firstDateOfMonth, lastDateOfMonth, "entryentity", "xfsdgwgkc_dt#xfsdgwgkc_cjjs2bqgjysxfpmj");
                            List<Future<Object>> futures2 = buildListFuture(engineModel, taxorg, rule, firstDateOfMonth, lastDateOfMonth, "entryentity11", "xfsdgwgkc_dt#xfsdgwgkc_cjjs3bqlyzykcwgysxfpmj");
                            List<Future<Object>> futures3 = buildListFuture(engineModel, taxorg, rule, firstDateOfMonth, lastDateOfMonth, "entryentity13", "xfsdgwgkc_dt#xfsdgwgkc_cjjs4bqlybzykcwgysxfpmj");
                            List<Future<Object>> futures4 = buildListFuture(engineModel, taxorg, rule, firstDateOfMonth, lastDateOfMonth, "entryentity1", "xfsdgwgkc_dt#xfsdgwgkc_cljs9bqwgysxfpsl");
                            List<Future<Object>> futures5 = buildListFuture(engineModel, taxorg, rule, firstDateOfMonth, lastDateOfMonth, "entryentity12", "xfsdgwgkc_dt#xfsdgwgkc_cljs10bqlyzykcwgysxfpsl");
                            List<Future<Object>> futures6 = buildListFuture(engineModel, taxorg, rule, firstDateOfMonth, lastDateOfMonth, "entryentity14", "xfsdgwgkc_dt#xfsdgwgkc_cljs11bqlybzykcwgysxfpsl");
                            // Results are gathered only after all six fetches have been submitted.
                            Map<String, Map<String, Object>> futureResultMap1 = getFutureResultMap(futures1);
                            Map<String, Map<String, Object>> futureResultMap2 = getFutureResultMap(futures2);
                            Map<String, Map<String, Object>> futureResultMap3 = getFutureResultMap(futures3);
                            Map<String, Map<String, Object>> futureResultMap4 = getFutureResultMap(futures4);
                            Map<String, Map<String, Object>> futureResultMap5 = getFutureResultMap(futures5);
                            Map<String, Map<String, Object>> futureResultMap6 = getFutureResultMap(futures6);
                            // If none of the six result maps holds a detail, the rule has nothing
                            // for this month and organization and gets no row.
                            TcctRuleFetchDetailDto any = findAny(futureResultMap1, futureResultMap2, futureResultMap3, futureResultMap4, futureResultMap5, futureResultMap6);
                            if (any == null) {
                                continue;
                            }
                            // The dimension plan of whichever detail was found is used to group
                            // all six results, so all six groups share one key space.
                            Long dimensionplan = any.getDimensionplan();
                            Map<String, List<TcctRuleFetchDetailDto>> dimensionGroup1 = getDimensionGroup(dimensionplan, futureResultMap1);
                            Map<String, List<TcctRuleFetchDetailDto>> dimensionGroup2 = getDimensionGroup(dimensionplan, futureResultMap2);
                            Map<String, List<TcctRuleFetchDetailDto>> dimensionGroup3 = getDimensionGroup(dimensionplan, futureResultMap3);
                            Map<String, List<TcctRuleFetchDetailDto>> dimensionGroup4 = getDimensionGroup(dimensionplan, futureResultMap4);
                            Map<String, List<TcctRuleFetchDetailDto>> dimensionGroup5 = getDimensionGroup(dimensionplan, futureResultMap5);
                            Map<String, List<TcctRuleFetchDetailDto>> dimensionGroup6 = getDimensionGroup(dimensionplan, futureResultMap6);
                            // Union of the dimension keys of the six groups: a key present in any
                            // one fetch yields a row.
                            HashSet<String> keyset = getKeySet(dimensionGroup1, dimensionGroup2, dimensionGroup3, dimensionGroup4, dimensionGroup5, dimensionGroup6);
                            logger.info("taxorg:{},rulename:{},keyset:{}", taxorg, rule.get("name"), keyset);
                            for (String key : keyset) {
                                // Supplies the accounting org, dimension and dimension plan of the
                                // row from the first group that has this key.
                                TcctRuleFetchDetailDto detailDto = findFirstDetail(key, dimensionGroup1, dimensionGroup2, dimensionGroup3, dimensionGroup4, dimensionGroup5, dimensionGroup6);
                                HashMap<String, String> rowMap = new HashMap<>(16);
                                rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_sssq", DateUtils.format(firstDateOfMonth, "yyyy-MM"));
                                rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_jnqx", deadline);
                                // The tax organization id fills both the organization cell and the
                                // org-code cell; the former is also the first part of the
                                // carry-over key.
                                rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_swzz", taxorg.toString());
                                rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_zzbm", taxorg.toString());
                                // With declaretype "2", the level and declaration method come from
                                // the organization's policy entry; any other value writes "1" for
                                // both.
                                if ("2".equals(declaretype)) {
                                    DynamicObject policyEntryRow = orgMap.get(taxorg);
                                    rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_cj", policyEntryRow.getString("levelname"));
                                    rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_sbfs", policyEntryRow.getString("declaration"));
                                } else {
                                    rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_cj", "1");
                                    rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_sbfs", "1");
                                }
                                // A null accounting org, dimension or plan is written as "0", so
                                // the carry-over key holds "0" rather than "null" for these parts.
                                rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_hszz", detailDto.getAccountOrg() == null ? "0" : detailDto.getAccountOrg());
                                rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_ywwd", detailDto.getDemension() == null ? "0" : detailDto.getDemension());
                                rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_ruleid", rule.getString("id"));
                                rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_taxplanid", detailDto.getDimensionplan() == null ? "0" : detailDto.getDimensionplan().toString());
                                rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_ywmc", rule.getString("name"));
                                rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_ysxfspmc", rule.getString("ysxfp.id"));
                                // A missing product code becomes an empty string, which also keeps
                                // sortRowList's compareTo from meeting null.
                                rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_ysxfspbm", rule.getString("ysxfp.number") == null ? "" : rule.getString("ysxfp.number"));
                                rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_zshj", rule.getString("taxpoint.id"));
                                String taxabletype = rule.getString("ysxfp.taxabletype");
                                rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_jslx", taxabletype);
                                RuleFetchCellSummaryDto summaryDto1 = buildSummaryDto(taxorg, rule, dimensionGroup1, key, "xfsdgwgkc_dt#xfsdgwgkc_cjjs2bqgjysxfpmj");
                                RuleFetchCellSummaryDto summaryDto2 = buildSummaryDto(taxorg, rule, dimensionGroup2, key, "xfsdgwgkc_dt#xfsdgwgkc_cjjs3bqlyzykcwgysxfpmj");
                                RuleFetchCellSummaryDto summaryDto3 = buildSummaryDto(taxorg, rule, dimensionGroup3, key, "xfsdgwgkc_dt#xfsdgwgkc_cjjs4bqlybzykcwgysxfpmj");
                                RuleFetchCellSummaryDto summaryDto4 = buildSummaryDto(taxorg, rule, dimensionGroup4, key, "xfsdgwgkc_dt#xfsdgwgkc_cljs9bqwgysxfpsl");
                                RuleFetchCellSummaryDto summaryDto5 = buildSummaryDto(taxorg, rule, dimensionGroup5, key, "xfsdgwgkc_dt#xfsdgwgkc_cljs10bqlyzykcwgysxfpsl");
                                RuleFetchCellSummaryDto summaryDto6 = buildSummaryDto(taxorg, rule, dimensionGroup6, key, "xfsdgwgkc_dt#xfsdgwgkc_cljs11bqlybzykcwgysxfpsl");
                                // The 1-based position the row will take when appended, set on all
                                // six summaries before sorting; after sorting, the summaries are
                                // passed with both row orders to reorderSummaryListAfterSort.
                                int rowNum = rowList.size() + 1;
                                setReportItemWithRowIndex(summaryDto1, rowNum);
                                setReportItemWithRowIndex(summaryDto2, rowNum);
                                setReportItemWithRowIndex(summaryDto3, rowNum);
                                setReportItemWithRowIndex(summaryDto4, rowNum);
                                setReportItemWithRowIndex(summaryDto5, rowNum);
                                setReportItemWithRowIndex(summaryDto6, rowNum);
                                // Summaries are added in the same pass as their row, so
                                // summaryList follows rowList's unsorted order.
                                addToSummaryList(dynamicRowNo, identityColumnMap, summaryList, rowMap, summaryDto1, summaryDto2, summaryDto3, summaryDto4, summaryDto5, summaryDto6);
                                // The current-period figures used below come from addAdjustAmount
                                // applied to each fetched summary with the existing cell
                                // summaries, not from the fetch results directly.
                                BigDecimal xfsdgwgkc_cjjs2bqgjysxfpmj = addAdjustAmount(cellSummaryDtoMap, summaryDto1);
                                BigDecimal xfsdgwgkc_cjjs3bqlyzykcwgysxfpmj = addAdjustAmount(cellSummaryDtoMap, summaryDto2);
                                BigDecimal xfsdgwgkc_cjjs4bqlybzykcwgysxfpmj = addAdjustAmount(cellSummaryDtoMap, summaryDto3);
                                BigDecimal xfsdgwgkc_cljs9bqwgysxfpsl = addAdjustAmount(cellSummaryDtoMap, summaryDto4);
                                BigDecimal xfsdgwgkc_cljs10bqlyzykcwgysxfpsl = addAdjustAmount(cellSummaryDtoMap, summaryDto5);
                                BigDecimal xfsdgwgkc_cljs11bqlybzykcwgysxfpsl = addAdjustAmount(cellSummaryDtoMap, summaryDto6);
                                // Built from cells already set above, in the same layout as the
                                // key built from the previous declaration. The opening area and
                                // quantity therefore equal last period's closing values for the
                                // same organization, rule name, product, accounting org and
                                // dimension, or zero when there is none. Openings are written
                                // unrounded.
                                String lastKey = getLastKey(rowMap);
                                //获取qckcwgysxfpmj
                                BigDecimal xfsdgwgkc_cjjs1qckcwgysxfpmj = lastPeriodWgkcDraftDetailDataMap.getOrDefault(lastKey + "_" + "xfsdgwgkc_cjjs51234qmkcwgysxfpmj", BigDecimal.ZERO);
                                rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_cjjs1qckcwgysxfpmj", xfsdgwgkc_cjjs1qckcwgysxfpmj.toPlainString());
                                BigDecimal xfsdgwgkc_cljs8qckcwgysxfpsl = lastPeriodWgkcDraftDetailDataMap.getOrDefault(lastKey + "_" + "xfsdgwgkc_cljs12891011qmkcwgysxfpsl", BigDecimal.ZERO);
                                rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_cljs8qckcwgysxfpsl", xfsdgwgkc_cljs8qckcwgysxfpsl.toPlainString());
                                BigDecimal xfsdgwgkc_cjjs736bqzykcwgysxfpynsk = BigDecimal.ZERO;
                                // Types "1" and "3" get the area (cjjs) columns and types "1" and
                                // "2" the quantity (cljs) columns, so type "1" fills both. For any
                                // other type neither block runs, and only the openings and a total
                                // of 0 are written.
                                if ("1".equals(taxabletype) || "3".equals(taxabletype)) {
                                    // Looked up by rule id in the rates read above; the
                                    // proportional rate is converted at scale 4 and written to
                                    // column 6.
                                    String taxrate = taxrateMap.get(rule.getString("id")).getString("ysxfp.proportionaltaxrate");
                                    BigDecimal rate = convertRateToBigdecimal(taxrate, 4);
                                    rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_cjjs6sysl", rate.toPlainString());
                                    rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_cjjs2bqgjysxfpmj", xfsdgwgkc_cjjs2bqgjysxfpmj.setScale(2, RoundingMode.HALF_UP).toPlainString());
                                    rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_cjjs3bqlyzykcwgysxfpmj", xfsdgwgkc_cjjs3bqlyzykcwgysxfpmj.setScale(2, RoundingMode.HALF_UP).toPlainString());
                                    rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_cjjs4bqlybzykcwgysxfpmj", xfsdgwgkc_cjjs4bqlybzykcwgysxfpmj.setScale(2, RoundingMode.HALF_UP).toPlainString());
                                    // The closing amount is opening + cjjs2 - cjjs3 - cjjs4 (line 5
                                    // = 1 + 2 - 3 - 4) and is not written to the row here. The
                                    // deductible tax is cjjs3 times the rate (line 7 = 3 x 6), from
                                    // the unrounded cjjs3: 50.005 at a rate of 0.1 gives 5.0005,
                                    // written as 5.00.
                                    BigDecimal xfsdgwgkc_cjjs51234qmkcwgysxfpmj = xfsdgwgkc_cjjs1qckcwgysxfpmj.add(xfsdgwgkc_cjjs2bqgjysxfpmj).subtract(xfsdgwgkc_cjjs3bqlyzykcwgysxfpmj).subtract(xfsdgwgkc_cjjs4bqlybzykcwgysxfpmj);
                                    xfsdgwgkc_cjjs736bqzykcwgysxfpynsk = xfsdgwgkc_cjjs3bqlyzykcwgysxfpmj.multiply(rate).setScale(2, RoundingMode.HALF_UP);
                                    rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_cjjs736bqzykcwgysxfpynsk", xfsdgwgkc_cjjs736bqzykcwgysxfpynsk.toPlainString());
                                }
                                BigDecimal xfsdgwgkc_cljs15bqzykcdwgysxfpynsk = BigDecimal.ZERO;
                                // The quota rate is converted by convertRateToBigdecimalNoPercent
                                // at scale 2 and written with its unit to columns 13 and 14.
                                if ("1".equals(taxabletype) || "2".equals(taxabletype)) {
                                    String taxrate = taxrateMap.get(rule.getString("id")).getString("ysxfp.quotataxrate");
                                    String quotaunit = taxrateMap.get(rule.getString("id")).getString("ysxfp.quotaunit");
                                    BigDecimal rate = convertRateToBigdecimalNoPercent(taxrate, 2);
                                    rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_cljs14jldw", quotaunit);
                                    rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_cljs13sysl", rate.toPlainString());
                                    rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_cljs9bqwgysxfpsl", xfsdgwgkc_cljs9bqwgysxfpsl.setScale(2, RoundingMode.HALF_UP).toPlainString());
                                    rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_cljs10bqlyzykcwgysxfpsl", xfsdgwgkc_cljs10bqlyzykcwgysxfpsl.setScale(2, RoundingMode.HALF_UP).toPlainString());
                                    rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_cljs11bqlybzykcwgysxfpsl", xfsdgwgkc_cljs11bqlybzykcwgysxfpsl.setScale(2, RoundingMode.HALF_UP).toPlainString());
                                    // Column 15 is the unrounded cljs10 times the quota rate,
                                    // rounded half up: 3.333 units at 1.50 gives 4.9995, written
                                    // as 5.00. No closing quantity is computed in this block.
                                    xfsdgwgkc_cljs15bqzykcdwgysxfpynsk = xfsdgwgkc_cljs10bqlyzykcwgysxfpsl.multiply(rate).setScale(2, RoundingMode.HALF_UP);
                                    rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_cljs15bqzykcdwgysxfpynsk", xfsdgwgkc_cljs15bqzykcdwgysxfpynsk.toPlainString());
                                }
                                // Total deductible tax is the area part plus the quantity part:
                                // for type "1" with 5.00 and 4.95 the cell reads 9.95, and when
                                // neither block ran it reads "0".
                                rowMap.put("xfsdgwgkc_dt#xfsdgwgkc_bqzykcdwgysxfpynsk16", xfsdgwgkc_cjjs736bqzykcwgysxfpynsk.add(xfsdgwgkc_cljs15bqzykcdwgysxfpynsk).toPlainString());
                                rowList.add(rowMap);
                            }
                        }
                    }
                }
            }
        }
        // Copy of the unsorted order, which is the order summaryList was built in, kept for
        // reorderSummaryListAfterSort.
        List<Map<String, String>> originalRowList = new ArrayList<>(rowList);
        sortRowList(rowList);
        // 排序后按新的行顺序调整汇总列表
        reorderSummaryListAfterSort(rowList, originalRowList, summaryList, dynamicRowNo, identityColumnMap);
        DynamicRowModel dynamicRowModel = new DynamicRowModel();
        dynamicRowModel.setDynRowNo(dynamicRowNo);
        dynamicRowModel.setRowList(rowList);
        return new DraftFetchResultDto(dynamicRowModel, summaryList);
    }

    /**
     * The taxorg parameter receives the draft's orgId. The result maps carry-over keys to decimals
     * and is empty when no previous declaration, no data or no matching dynamic row is found.
     */
    private Map<String, BigDecimal> queryPrePeriodWgkcDraftDetailData(Long taxorg, Date startDate, Date endDate, String templateType, List<String> wgkcFieldList) {
        Map<String, BigDecimal> result = new HashMap<>(4);
        // Moves both ends of the range back by the same number of months, the difference DateUtils
        // reports for the current range; the end is then set to the last day of its month.
        int monthDiff = DateUtils.getMonthDiff(startDate, endDate);
        Date start = DateUtils.addMonth(startDate, -monthDiff);
        Date end = DateUtils.getLastDateOfMonth2(DateUtils.addMonth(endDate, -monthDiff));
        //获取上期申报表单
        DynamicObject dynamicObject = YbnsrServiceHelper.queryMultiDeclareMain(MultiTableEnum.TSD001.getDeclareMainTable(), taxorg, templateType, DateUtils.format(start), DateUtils.format(end), null);
        // Only the declaration main record matched for TSD001, organization, template and the
        // shifted dates is read; null means no carry-over.
        if (dynamicObject != null) {
            Long sbbid = dynamicObject.getLong("id");
            TaxResult taxResult = DeclareDataServiceHelper.queryDeclareData(MultiTableEnum.TSD001.getModelId(), sbbid);
            // A failed query or empty data also leaves the result empty, so all openings default
            // to zero.
            if (taxResult.isSuccess() && taxResult.getData() != null) {
                DeclareResponseModel declareResponseModel = (DeclareResponseModel) taxResult.getData();
                List<DynamicRowModel> dynRowList = declareResponseModel.getDynRowList();
                // 遍历上期申报单的动态行  只关注视图id=dynamicRowNo的行
                for (DynamicRowModel dynamicRowModel : dynRowList) {
                    if (dynamicRowNo.equals(dynamicRowModel.getDynRowNo())) {
                        List<Map<String, String>> rowList = dynamicRowModel.getRowList();
                        if (rowList != null) {
                            // Filed rows store their cells as "xfsdgwgkc_dt#<n>#<field>" with n
                            // counting from 1, so the index is needed both to read values and to
                            // build the key.
                            for (int i = 0; i < rowList.size(); i++) {
                                Map<String, String> rowMap = rowList.get(i);
                                String lastKey = getLastKey(rowMap, i + 1);
                                for (String key : wgkcFieldList) {
                                    String targetValue = rowMap.get("xfsdgwgkc_dt#" + (i + 1) + "#" + key);
                                    // Empty values are skipped, and a non-numeric value makes new
                                    // BigDecimal throw NumberFormatException; a later row with the
                                    // same key overwrites an earlier one.
                                    if (StringUtil.isNotEmpty(targetValue)) {
                                        String newKey = lastKey + "_" + key;
                                        result.put(newKey, new BigDecimal(targetValue));
                                    }
                                }
                            }
                        }
                        // Only the first dynamic row list named dynamicRowNo is read.
                        break;
                    }

                }

            }
        }
        return result;
    }

    /**
     * Carry-over key of a filed row at the given 1-based index: organization, rule name, product,
     * accounting org and dimension joined by "_". String.format renders a missing cell as "null".
     */
    private static String getLastKey(Map<String, String> rowMap, int index) {
        return String.format("%s_%s_%s_%s_%s",
                rowMap.get("xfsdgwgkc_dt#" + index + "#xfsdgwgkc_swzz")
                , rowMap.get("xfsdgwgkc_dt#" + index + "#xfsdgwgkc_ywmc")
                , rowMap.get("xfsdgwgkc_dt#" + index + "#xfsdgwgkc_ysxfspmc")
                , rowMap.get("xfsdgwgkc_dt#" + index + "#xfsdgwgkc_hszz")
                , rowMap.get("xfsdgwgkc_dt#" + index + "#xfsdgwgkc_ywwd")
        );
    }

    /**
     * The same key for a draft row, whose cells carry no row index; it must keep the same fields
     * and order as the indexed version, or openings no longer match.
     */
    private static String getLastKey(Map<String, String> rowMap) {
        return String.format("%s_%s_%s_%s_%s",
                rowMap.get("xfsdgwgkc_dt#xfsdgwgkc_swzz"),
                rowMap.get("xfsdgwgkc_dt#xfsdgwgkc_ywmc"),
                rowMap.get("xfsdgwgkc_dt#xfsdgwgkc_ysxfspmc"),
                rowMap.get("xfsdgwgkc_dt#xfsdgwgkc_hszz"),
                rowMap.get("xfsdgwgkc_dt#xfsdgwgkc_ywwd")
        );
    }


    /**
     * Sorts in place; every row must hold the month and product code cells, since a missing one
     * makes compareTo throw NullPointerException. Rows built by doExecute always hold both.
     */
    public void sortRowList(List<Map<String, String>> rowList) {
        Collections.sort(rowList, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> o1, Map<String, String> o2) {
                //月份
                int sssqCompare = o1.get("xfsdgwgkc_dt#xfsdgwgkc_sssq").compareTo(o2.get("xfsdgwgkc_dt#xfsdgwgkc_sssq"));
                // "yyyy-MM" is fixed width with zero padding, so string order equals date order.
                // Ties fall to the product code, and Collections.sort is stable, so rows equal on
                // both keep their build order.
                if (sssqCompare != 0) {
                    return sssqCompare;
                }
                //应税消费品编码
                return o1.get("xfsdgwgkc_dt#xfsdgwgkc_ysxfspbm").compareTo(o2.get("xfsdgwgkc_dt#xfsdgwgkc_ysxfspbm"));
            }
        });
    }
}
