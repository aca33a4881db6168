/*
 * Builds the dynamic rows of the consumption tax draft report. It turns request parameters into a
 * rule-fetch main record and a row DTO, and adds a cached policy confirmation when one exists. It
 * then runs the strategy chosen by taxpayer type and stores the collected cells before returning
 * the rows. For the two summary template types it also appends an allocation row built from the
 * policy's organization entries. The fixed-table query returns nothing, so every row comes from
 * globalDynrowQuery.
 */
package kd.taxc.tcct.business.draft.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.taxc.bdtaxr.business.fi.FinanceSourceService;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.common.annotation.GlobalDynamicRowPluginFlag;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.helper.DistributeCacheHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcct.business.draft.fetchdata.strategy.StrategyEnum;
import kd.taxc.tcct.business.draft.fetchdata.strategy.TcctStrategy;
import kd.taxc.tcct.common.dto.DraftDynamicRowDto;
import kd.taxc.tcct.common.dto.DraftFetchResultDto;
import kd.taxc.tcct.common.dto.TcctDraftEngineModel;

/**
 * 消费申报草稿抓取插件
 *
 */
@GlobalDynamicRowPluginFlag
public class TcctCommonDynamicRowListFetchPlugin extends AbstractDynamicListBasePlugin {

    /**
     * The finance service is used only by getDimensionType; the rule-fetch service loads, merges
     * and saves cell data. Both can be swapped through the setters below.
     */
    private FinanceSourceService financeService = new FinanceSourceService();
    private RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
    public void setRuleFetchService(RuleFetchServiceImpl ruleFetchService) {
        this.ruleFetchService = ruleFetchService;
    }
    public void setFianceService(FinanceSourceService financeService) {
        this.financeService = financeService;
    }

    public static final String SPLIT_STRING = "#";

    private Log logger = LogFactory.getLog(TcctCommonDynamicRowListFetchPlugin.class);

    /**
     * 固定表查询
     */
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        // Always empty: this template has no fixed-table data.
        return new ArrayList<>();
    }

    /**
     * 动态行数据查询
     */
    @Override
    public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo bussinessParamsVo) {

        // Builds the dynamic rows for the consumption tax draft. Any failure is logged and passed
        // on to the caller as a KDBizException.
        String orgId = bussinessParamsVo.getOrgId();
        // 开始日期
        Date startDate = bussinessParamsVo.getStartDate();
        // 结束日期
        Date endDate = bussinessParamsVo.getEndDate();
        // 申报类型
        String draftPurpose = (String) bussinessParamsVo.getExtendParams().getOrDefault("draftpurpose", "nssb"); //默认普通申报：nssb

        // taxPayerType picks the strategy, decides whether the allocation row is added and is part
        // of the policy cache key. It is also stored as both taxpayer type and template type on
        // the DTO.
        String taxpayertype = (String) bussinessParamsVo.getExtendParams().get("taxPayerType");
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        Map<String, String> identityColumnMap = (Map<String, String>) extendParams.get("identityColumnMap");

        //模板id
        Long templateId=(Long) extendParams.get("REALTEMPLATEID");
        //草稿申报id
        Long draftId=(Long) extendParams.get("sbbid");

        RuleFetchMainDto ruleFetchMain = new RuleFetchMainDto();
        ruleFetchMain.setOrgId(Long.valueOf(orgId));
        ruleFetchMain.setSkssqq(startDate);//设置纳税起始时间，前端传过来
        ruleFetchMain.setSkssqz(endDate);//设置纳税结束时间，前端传过来
        ruleFetchMain.setPurpose(draftPurpose);//设置申报类型，前端传过来
        ruleFetchMain.setTemplateId(templateId);
        ruleFetchMain.setDraftId(draftId);
        ruleFetchMain.setDynamicRowCal(true);
        ruleFetchMain.setNewVersion(true);
        // A missing customEvent becomes an empty string, so the "regetdata" checks never see null.
        ruleFetchMain.setCustomEvent(bussinessParamsVo.getExtendParams().getOrDefault("customEvent", "").toString());

        // Gives "dimension" or "generic" for this org, period and purpose, and is stored on the
        // DTO for the engines.
        String type = getDimensionType(orgId, DeclareTaxType.XFS.getBaseTaxId(), startDate, endDate, draftPurpose);

        DraftDynamicRowDto draftDynamicRowDTO = new DraftDynamicRowDto();
        draftDynamicRowDTO.setDraftPurpose(draftPurpose);
        draftDynamicRowDTO.setDimensionType(type);
        draftDynamicRowDTO.setOrgId(Long.valueOf(orgId));
        draftDynamicRowDTO.setStartDate(startDate);
        draftDynamicRowDTO.setEndDate(endDate);
        draftDynamicRowDTO.setTemplateId(templateId);
        draftDynamicRowDTO.setTaxPayerType(taxpayertype);
        draftDynamicRowDTO.setTemplateType(taxpayertype);
        draftDynamicRowDTO.setDataStatus(DraftDynamicRowDto.TEMPORARY);

        // 点击重新抓取按钮
        if ("regetdata".equals(ruleFetchMain.getCustomEvent())) {
            //查询数据 包括固定行和单元格，然后设置到 DraftDynamicRowDto中
            RuleFetchMainDto queryAllMainDataFromDb = ruleFetchService.queryAllMainDataFromDb(ruleFetchMain);
            // On a re-fetch, cells stored earlier are placed on the DTO before the engines run;
            // when nothing is found, the list is left unset.
            if (queryAllMainDataFromDb != null) {
                draftDynamicRowDTO.setFetchCellSummaryList(queryAllMainDataFromDb.getRuleFetchCellSummaryList());
            }
        }

        //在策略引擎进去之前，把缓存中的政策确认设置到draftDynamicRowDTO里面去
        String cacheKey = String.format("%s_%s_%s_%s_%s", orgId, DateUtils.format(startDate), DateUtils.format(endDate), draftPurpose, taxpayertype);
        // Key example: org 100, purpose nssb, type draft_unit_xfs gives
        // "tcctdraftpolicyConfirm100_<start>_<end>_nssb_draft_unit_xfs", with both dates formatted
        // by DateUtils.format. When the entry is absent, no policy object is set, and
        // buildHzFtDynamicRow depends on one.
        String policyConfirm = DistributeCacheHelper.get("tcctdraftpolicyConfirm" +cacheKey);
        if (EmptyCheckUtils.isNotEmpty(policyConfirm)){
            DynamicObject policyBill=(DynamicObject) SerializationUtils.deSerializeFromBase64(policyConfirm);
            draftDynamicRowDTO.setPolicyDynObj(policyBill);
        }

        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = new ArrayList<>(64);
        List<DynamicRowModel> dynamicRowList = new ArrayList<>(20);
        try {
			// An unknown taxpayertype gives null here. The call then throws, and the catch below
			// passes the failure on.
			TcctStrategy strategy = StrategyEnum.getByTaxPayerType(taxpayertype).getStrategy();
			// The engines receive the period as formatted strings, while the DTO keeps the Date
			// values.
			TcctDraftEngineModel draftEngineModel = new TcctDraftEngineModel(orgId, DateUtils.format(startDate), DateUtils.format(endDate),draftDynamicRowDTO);
			// The column map from the request reaches the engines only through the model's custom
			// map.
			draftEngineModel.getCustom().put("identityColumnMap",identityColumnMap);
			/**
			 * FIXME:注意子线程的RequestContext的问题
			 */
			List<DraftFetchResultDto> draftFetchResults = strategy.executeRuleFetch(RequestContext.getOrCreate(), draftEngineModel);
			// Each engine result adds one row model and all of its cells, so rows keep the order
			// of the strategy's groups.
			for (DraftFetchResultDto draftFetchResult : draftFetchResults) {
				dynamicRowList.add(draftFetchResult.getDynamicRowModel());
                ruleFetchCellSummaryList.addAll(draftFetchResult.getRuleFetchCellSummaryDto());
			}
            // 规则引擎抓取完成设置到主表以便保存
            ruleFetchMain.setRuleFetchCellSummaryList(ruleFetchCellSummaryList);
            // 规则引擎调用完成之后调用
            callRuleFetchAddDataService(ruleFetchMain);
            // 如果是汇总申报的  要增加分摊这一行
            if ("draft_unit_xfs_hz".equals(taxpayertype) || "tcct_sjjt_hz".equals(taxpayertype)){
                dynamicRowList.add(buildHzFtDynamicRow(bussinessParamsVo,draftDynamicRowDTO));
            }
        } catch (Exception e) {
            // Errors are logged and passed on, so no rows are shown that were not stored.
            logger.error("TcctDynrowQueryException:%s", e);
            throw new KDBizException(e.getMessage());
        }
        return dynamicRowList;
    }

    /**
     * 根据政策确认中的组织分录构建汇总后的分摊数据
     * @param bussinessParamsVo
     * @param draftDynamicRowDTO
     * @return
     */
    private DynamicRowModel buildHzFtDynamicRow(BussinessParamsVo bussinessParamsVo,DraftDynamicRowDto draftDynamicRowDTO) {

        // Needs the policy object taken from the cache in globalDynrowQuery. When it is missing,
        // this throws and the catch there passes the failure on.
        DynamicObject policyDynObj = draftDynamicRowDTO.getPolicyDynObj();

        // Only declaretype "2" fills rows. Any other value gives a row model with an empty row
        // list.
        String declaretype = policyDynObj.getString("declaretype");

        List<Map<String, String>> rowList = new ArrayList<>();
        // 统一分摊
        if("2".equals(declaretype)){
            DynamicObjectCollection orgentryentity = policyDynObj.getDynamicObjectCollection("orgentryentity");
            for (DynamicObject hzRow : orgentryentity) {
                Map<String, String> row = new HashMap<>(8);
                // 纳税组织
                row.put("xfssefpzlb_dt#xfssefpzlb_zzbm",hzRow.getString("orgid.id"));
                // 汇算方式
                row.put("xfssefpzlb_dt#xfssefpzlb_hzfs",hzRow.getString("declaration"));
                // 分配比例
                BigDecimal ratio = hzRow.getBigDecimal("fpbl");
                // A null ratio becomes "0". toPlainString avoids exponent form, so a BigDecimal of
                // 1E+1 is written as "10" and 0.25 as "0.25".
                row.put("xfssefpzlb_dt#xfssefpzlb_fpbl",ratio==null?"0":ratio.toPlainString());
                rowList.add(row);
            }
        }
        DynamicRowModel dynamicRowModel = new DynamicRowModel();
        // The allocation table always gets row number 1; each organization entry becomes one row
        // inside it.
        dynamicRowModel.setDynRowNo("xfssefpzlb_dt#1");
        dynamicRowModel.setRowList(rowList);

        return dynamicRowModel;
    }

    /**
     * 固定行和单元格的存储
     * @param ruleFetchMainDto
     * @return
     */
    protected long callRuleFetchAddDataService(RuleFetchMainDto ruleFetchMainDto) {
        long startTime = System.currentTimeMillis();
        // Stays the input on a first fetch; on a re-fetch it is replaced by the merge of the new
        // and stored data.
        RuleFetchMainDto finalRuleFetchMainDto = ruleFetchMainDto;
        long result = 0;
        try {
            logger.info("tcct callRuleFetchAddDataService > begin[time = {}ms,org = {}]", System.currentTimeMillis() - startTime, ruleFetchMainDto.getOrgId());

            // 确定时初始化和重新抓取时增量数据
            if("regetdata".equals(ruleFetchMainDto.getCustomEvent())){
                logger.info("tcct callRuleFetchAddDataService > regetdata begin");
                RuleFetchMainDto queryAllMainDataFromDb = ruleFetchService.queryAllMainDataFromDb(ruleFetchMainDto);
                finalRuleFetchMainDto = ruleFetchService.mergeData(ruleFetchMainDto, queryAllMainDataFromDb);
            }else {
                // 先存到数据库里面去
                ruleFetchService.saveFetchResult(ruleFetchMainDto,true);
            }
            // 添加单元格数据
            result = ruleFetchService.addCellData(finalRuleFetchMainDto);

            logger.info("tcct callRuleFetchAddDataService > end [time = {}ms,org = {}]", System.currentTimeMillis() - startTime, ruleFetchMainDto.getOrgId());
        } catch (Exception e) {
            logger.error("tcct callRuleFetchAddDataService=" + e.getMessage(), e);
            // The rethrow lets globalDynrowQuery's catch turn any storage failure into a
            // KDBizException.
            throw e;
        }
        return result;
    }

    /**
     * 根据纳税组织、时间判断是维度表还是通用表
     * @param orgId
     * @param baseTaxId
     * @param startdate
     * @param enddate
     * @param draftPurpose
     * @return
     */
    public String getDimensionType(String orgId, Long baseTaxId, Date startdate, Date enddate,String draftPurpose) {
        Map<String, Object> result = new HashMap<>(8);
        StringBuilder taxdimension = new StringBuilder();
        // 查询方案维度
        List<Long> dimensionList = financeService.queryPlanDimension(Long.valueOf(orgId), startdate, enddate, result, baseTaxId, "sjjt".equalsIgnoreCase(draftPurpose)?true:null,
                "nssb".equalsIgnoreCase(draftPurpose)?true:null, taxdimension);
        // Any plan dimension found for the period makes the draft a dimension table; an empty list
        // means the generic table.
        if (dimensionList.size() > 0) {
            return "dimension";
        }
        return "generic";
    }
}
