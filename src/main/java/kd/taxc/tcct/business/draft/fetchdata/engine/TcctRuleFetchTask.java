/*
 * Splits a collection of rule-setting rows into batches and, for each batch, builds fetch-detail
 * DTOs for one tax organization and date range, grouped under string keys. executor sends a batch
 * down one of two paths, chosen by the dimension type of the engine model's dynamic row. The
 * generic path makes one call to the remote rule-engine service and files every result under
 * "0#0". The dimension path queries data-source entries, builds and adjusts ledger date filters,
 * and calls FinanceSourceService once per rule row. getValue supplies the batches, and both paths
 * read the fields set in the constructor.
 */
package kd.taxc.tcct.business.draft.fetchdata.engine;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.fi.FinanceSourceService;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcct.common.dto.TcctDraftEngineModel;
import kd.taxc.tcct.common.dto.TcctRuleFetchDetailDto;
import kd.taxc.tcct.common.utils.CommonUtils;

import org.apache.commons.lang3.ObjectUtils;

public class TcctRuleFetchTask extends Task {

	private static Log logger = LogFactory.getLog(TcctRuleFetchTask.class);

	/**
	 * Default service instance, used only by the dimension path; setFinanceSourceService can
	 * replace it.
	 */
	private FinanceSourceService financeSourceService = new FinanceSourceService();
	private DynamicObjectCollection collection;
	/**
	 * Rows per batch returned by getValue; for example, 12 rows give batches of 5, 5 and 2.
	 */
	private int batchSize = 5;
	private TcctDraftEngineModel engineModel;
	private Long taxorg;
	private Date startDate;
	private Date endDate;
	/**
	 * Copied onto every DTO this task produces, in both paths.
	 */
	private String fieldKey = "";

	public TcctRuleFetchTask(DynamicObjectCollection collection, TcctDraftEngineModel engineModel, Long taxorg, Date startDate, Date endDate, String fieldKey) {
		super();
		this.collection = collection;
		this.engineModel = engineModel;
		this.taxorg = taxorg;
		this.startDate = startDate;
		this.endDate = endDate;
		this.fieldKey = fieldKey;
	}

	/**
	 * Replaces the service doDimensionExecute calls; it must be set before executor runs for a
	 * batch to see it.
	 */
	public void setFinanceSourceService(FinanceSourceService financeSourceService) {
		this.financeSourceService = financeSourceService;
	}

	@Override
	public List<List<DynamicObject>> getValue() {
		// Lists.partition returns consecutive views backed by the collection, so the collection
		// must not be structurally modified while the batches are in use.
		return Lists.partition(collection, batchSize);
	}

	@Override
	public Object executor(Object object) {
		// The argument is expected to be one batch from getValue, and the cast is unchecked;
		// exceptions are logged and rethrown so the caller still sees the failure.
		try {
			String dimensionType = engineModel.getDraftDynamicRowDTO().getDimensionType();
			// Any other dimension type, including null, takes the generic path.
			if("dimension".equals(dimensionType)){
				return doDimensionExecute((List<DynamicObject>) object);
			}else {
				return doGenericExecute((List<DynamicObject>) object);
			}
		} catch (Exception e) {
			logger.error("TcctRuleFetchTask execute error!", e);
			throw e;
		}
	}

	private Map<String, Map<String, Object>> doGenericExecute(List<DynamicObject> ruleSettingList) {
		logger.info("取数配置计算开始执行");
		Map<String, Map<String, Object>> templistMap = new HashMap<>(16);
		// The "0#0" entry holding an empty list is stored before the empty check, so even an empty
		// batch returns that single key.
		String key = "0#0";
		HashMap<String, Object> value = new HashMap<>(16);
		List<TcctRuleFetchDetailDto> list = new ArrayList<>(16);
		value.put("list", list);
		templistMap.put(key, value);
		if (EmptyCheckUtils.isEmpty(ruleSettingList)) {
			return templistMap;
		}
		long startTime = System.currentTimeMillis();
		// The batch is copied into a new DynamicObjectCollection because the rule engine DTO takes
		// that type rather than a List.
		DynamicObjectCollection collection = new DynamicObjectCollection();
		collection.addAll(ruleSettingList);
		RuleEngineDto ruleEngineDto = new RuleEngineDto(taxorg, taxorg, startDate, endDate, "", Collections.EMPTY_MAP,
				collection);
		ruleEngineDto.setTaxCategoryId(BaseTaxCategory.XFS);
		ruleEngineDto.setTaxaccountserialno("");
		ruleEngineDto.setEnableGroupByMappingField(Boolean.TRUE);
		@SuppressWarnings("unchecked")
		List<RuleFetchDetailDto> detailDtos = (List<RuleFetchDetailDto>) DispatchServiceHelper.invokeBizService("taxc",
				"bdtaxr", "RuleEnginService", "getRuleEnginDataOfDetailDto",
				new Object[] { ruleEngineDto });
		// A null reply leaves the list empty and skips the timing log.
		if (detailDtos != null) {
			for (RuleFetchDetailDto detailDto : detailDtos) {
				// Each engine detail is wrapped and stamped with fixed zero or empty values for
				// organization account, dimension, plan and business filter, since this path has
				// no dimension grouping.
				TcctRuleFetchDetailDto tcctRuleFetchDetailDto = new TcctRuleFetchDetailDto(detailDto);
				tcctRuleFetchDetailDto.setTaxorg(String.valueOf(taxorg));
				tcctRuleFetchDetailDto.setAccountOrg("0");
				tcctRuleFetchDetailDto.setDemension("0");
				tcctRuleFetchDetailDto.setFieldKey(fieldKey);
				tcctRuleFetchDetailDto.setDimensionplan(0L);
				tcctRuleFetchDetailDto.setBizdimensionfilter("");
				list.add(tcctRuleFetchDetailDto);
			}
			logger.info("取数配置计算数结束执行，耗时："
					+ (System.currentTimeMillis() - startTime) + ":" + detailDtos.size());
		}
		return templistMap;
	}

	private Map<String, Map<String, Object>> doDimensionExecute(List<DynamicObject> ruleSettingList) {
		logger.info("多维取数配置计算开始执行");
		long startTime = System.currentTimeMillis();
		Map<String, Map<String, Object>> templistMap = new HashMap<>(16);
		String draftPurpose = engineModel.getDraftDynamicRowDTO().getDraftPurpose();
		// Unlike the generic path, an empty batch here returns a map with no keys.
		if(EmptyCheckUtils.isEmpty(ruleSettingList)){
			return templistMap;
		}
		// Property names on the rows carry a suffix taken from the first row's entity type name
		// with "entryentity" removed. For example, "entryentity2" gives "2", so the code reads
		// "amountfield2", "table2" and "conditionjson2". All rows in the batch are assumed to
		// share that type.
		String suffix = ruleSettingList.get(0).getDataEntityType().getName().replace("entryentity", "");
		// Amount-field ids are gathered across the batch so all data-source entries load in one
		// query; every row must have an amount field set, or get("id") fails.
		Set<Object> ids = ruleSettingList.stream().map(item -> {
			return item.getDynamicObject("amountfield" + suffix).get("id");
		}).collect(Collectors.toSet());
		DynamicObjectCollection datasourceentry = QueryServiceHelper.query("tctb_datasource_entry",
				"id,fieldsubname,fieldname,bizsubname", new QFilter[]{new QFilter("id", "in", ids)});
		// Entries are keyed by id so each rule row below can look up its amount field's entity and
		// field name.
		Map<Object, DynamicObject> sourceEntryMap = datasourceentry.stream().collect(Collectors.toMap(item -> item.get("id"), item -> item));
		for (DynamicObject ruleSetting : ruleSettingList) {
			long dataSourceId = ruleSetting.getLong("table" + suffix + ".id");
			String conditionJson = ruleSetting.getString("conditionjson" + suffix);
			// The advanced configuration property may not exist on the entity type; in that case
			// an empty string is used.
			String advancedConfJson = ruleSetting.containsProperty("advancedconfjson" + suffix) ? ruleSetting.getString("advancedconfjson" + suffix) : "";

			DynamicObject amountFieldDyn = sourceEntryMap.get(ruleSetting.getDynamicObject("amountfield" + suffix).get("id"));
			String amountFieldEntity = amountFieldDyn.getString("fieldsubname");
			String amountFieldNum = amountFieldDyn.getString("fieldname");

			DynamicObject table = ruleSetting.getDynamicObject("table" + suffix);
			String bizname = ruleSetting.getString("bizname" + suffix);
			String entryName = table.getString("name");
			String selectFieldwithid;
			// If the amount field lives on a different entity than the table, the id and amount
			// are qualified by that entity; entity "e" and field "amt" give "e.id as id,e.amt as
			// fetchamount". Either way the amount is aliased fetchamount.
			if(!StringUtil.equals(entryName,amountFieldEntity)){
				selectFieldwithid = amountFieldEntity + ".id as id," + amountFieldEntity + "." + amountFieldNum + " as fetchamount";
			}else {
				selectFieldwithid = "id," + amountFieldNum + " as fetchamount";
			}
			List<QFilter> qFilters = getFilters(conditionJson, entryName);
			// Runs after getFilters because it rewrites the filters getFilters produced, in place.
			setGlFilter(entryName,amountFieldNum,startDate,endDate,qFilters);
			// A draft purpose of "sjjt" or "nssb" (any case) passes true for the matching flag;
			// any other purpose passes null, not false.
			Map<String, Object> result = financeSourceService.dimensionFetchData(taxorg, startDate, endDate,
					dataSourceId, selectFieldwithid, qFilters, advancedConfJson, DeclareTaxType.XFS.getBaseTaxId(),
					"sjjt".equalsIgnoreCase(draftPurpose)?true:null,
					"nssb".equalsIgnoreCase(draftPurpose)?true:null);
			Map<String, DataSet> groupedAccountDetail = (Map<String, DataSet>) result.get("group");
			Map<String, Long> entryFlexDataIdMap = (Map<String, Long>) result.get("dimension");
			String orgkey = (String) result.get("orgkey");
			Long dimensionplan = (Long) result.get("dimensionplan");
			Map<String, String> bizdimensionfilter = (Map<String, String>) result.getOrDefault("bizdimensionfilter", new HashMap<>());
			logger.info("taxorg:{},bizname:{},orgkey:{},dimensionplan:{},entryName:{},qFilters:{},advancedConfJson:{},entryFlexDataIdMap:{}",
					taxorg, bizname, orgkey, dimensionplan, entryName, JsonUtil.toJson(qFilters), advancedConfJson, JsonUtil.toJson(entryFlexDataIdMap));
			// With grouped data, one DTO is added per group key. Keys are shared across rule rows,
			// so rows reporting the same key append to one list. That list's dimension id, org key
			// and plan come from whichever row created it first.
			if(!CollectionUtils.isEmpty(groupedAccountDetail)) {
				logger.info("taxorg:{},groupedAccountDetail is not empty,keys:{}", taxorg, JsonUtil.toJson(groupedAccountDetail.keySet()));
				for (Map.Entry<String, DataSet> entry : groupedAccountDetail.entrySet()) {
					String key = entry.getKey();
					Long dimensionId = entryFlexDataIdMap.get(key);
					DataSet accountDetails = entry.getValue();
					// The finally block closes each group's DataSet even if DTO creation throws.
					// The DTO is built from a copy, so the original can be closed here.
					try{
						Map<String, Object> map = templistMap.get(key);
						if (map == null) {
							map = new HashMap<>(16);
							List<TcctRuleFetchDetailDto> list = new ArrayList<>(16);
							map.put("list", list);
							map.put("dimensionid", dimensionId);
							map.put("orgkey", orgkey);
							map.put("dimensionplan", dimensionplan);
							templistMap.put(key, map);
						}
						Map<String, String> bizDimensionFilterMap = new HashMap<>(10);
						// The business dimension filter is keyed by the dimension id as a string;
						// a missing id yields the key "null".
						bizDimensionFilterMap.put(String.valueOf(dimensionId), bizdimensionfilter.getOrDefault(key, null));
						TcctRuleFetchDetailDto accountDetail = CommonUtils.createRuleFetchDetailDto(accountDetails.copy(), startDate, endDate, ruleSetting, dimensionId,
								orgkey, dimensionplan, fieldKey, taxorg, bizDimensionFilterMap);
						List<TcctRuleFetchDetailDto> list = (List<TcctRuleFetchDetailDto>) map.getOrDefault("list", new ArrayList<>(16));
						list.add(accountDetail);
						templistMap.put(key, map);
					}finally {
						if(accountDetails!=null){
							accountDetails.close();
						}
					}
				}
			}else {
				// With no grouped data, each rule row still gets one DTO with no data set, under
				// the service's default key. The dimension id falls back to 0 when the dimension
				// map is empty or lacks that key.
				String key = (String) result.get("defaultkey");
				Long dimensionId = ObjectUtils.isEmpty(entryFlexDataIdMap) || entryFlexDataIdMap.get(key) == null ? Long.valueOf(0L) : entryFlexDataIdMap.get(key);
				Object defaultorgid = result.get("defaultorgid");
				// The account organization falls back to the task's tax organization when the
				// service returns no default organization id.
				Object accountOrg = defaultorgid == null ? taxorg : defaultorgid;
				logger.info("taxorg:{},key:{},dimensionId:{},defaultorgid:{}", taxorg, key, dimensionId, defaultorgid);

				Map<String, Object> map = templistMap.get(key);
				if (map == null) {
					map = new HashMap<>(16);
					List<TcctRuleFetchDetailDto> list = new ArrayList<>(16);
					map.put("list", list);
					map.put("dimensionid", dimensionId);
					map.put("orgkey", orgkey);
					map.put("dimensionplan", dimensionplan);
					templistMap.put(key, map);
				}
				TcctRuleFetchDetailDto accountDetail = CommonUtils.createRuleFetchDetailDto(null, startDate, endDate, ruleSetting, dimensionId,
						orgkey, dimensionplan, fieldKey, taxorg, new HashMap<>(0));
				accountDetail.setAccountOrg(String.valueOf(accountOrg));
				List<TcctRuleFetchDetailDto> list = (List<TcctRuleFetchDetailDto>) map.getOrDefault("list", new ArrayList<>(16));
				list.add(accountDetail);
				templistMap.put(key, map);
			}
		}
		logger.info("多维取数配置计算数结束执行，耗时："
				+ (System.currentTimeMillis() - startTime) + ":" + templistMap.size());
		return templistMap;
	}

	/**
	 * Returns at most one filter, and a blank condition returns an empty list. For gl_voucher or
	 * gl_balance conditions that mention "assgrp", the remote RuleFilterService rewrites the JSON
	 * before the filter is built.
	 */
	private static List<QFilter> getFilters(String conditionJson, String entryName) {
		List<QFilter> qFilters = new ArrayList<>(16);
		if (StringUtil.isNotBlank(conditionJson)) {
			if((entryName.equals("gl_voucher") || entryName.equals("gl_balance")) && conditionJson.contains("assgrp")){
				conditionJson = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleFilterService", "setAssgrpConditionJson",
						new Object[]{conditionJson});
			}
			QFilter qFilter = FilterBuilderUtils.buildFilter(conditionJson, entryName);
			qFilters.add(qFilter);
		}
		return qFilters;
	}

	/**
	 * Acts only when GetGLBalanceCommonUtil.conditionCheck accepts the entity and amount field
	 * pair. It then mutates matching period filters in the list, so callers see the changed
	 * filters.
	 */
	public void setGlFilter(String entryName,String amountName,Date start, Date end, List<QFilter> filterList){
		boolean isBeginOrEnd = GetGLBalanceCommonUtil.conditionCheck(entryName,amountName);
		if(isBeginOrEnd) {
			// 有begin或end的字段
			if (StringUtil.startsWith(amountName, "begin")) {
				// For amounts whose names start with "begin", period.begindate <= X becomes
				// endperiod.begindate after the month-end of start, or null. Likewise
				// period.begindate >= X becomes period.enddate equal to or before that month-end.
				for (QFilter filter : filterList) {
					// The first check renames the property, so the second check cannot match the
					// same filter again; only untouched filters reach it.
					if("period.begindate".equals(filter.getProperty()) && "<=".equals(filter.getCP())) {
						filter.__setProperty("endperiod.begindate");
						filter.__setCP(">");
						filter.__setValue(DateUtils.getLastDateOfMonth(start));
						filter.or("endperiod.begindate", "is null", null);
					}
					if("period.begindate".equals(filter.getProperty()) && ">=".equals(filter.getCP())) {
						filter.__setProperty("period.enddate");
						filter.__setCP("=");
						filter.__setValue(DateUtils.getLastDateOfMonth(start));
						filter.or(new QFilter("period.enddate", "<", DateUtils.getLastDateOfMonth(start)));
					}
				}
			}
			// For amounts whose names start with "end", period.begindate >= X becomes
			// endperiod.begindate after the month-end of end, or null. period.begindate <= X keeps
			// its operator but moves to period.enddate with end's month-end as the value.
			if (StringUtil.startsWith(amountName, "end")) {
				for (QFilter filter : filterList) {
					if("period.begindate".equals(filter.getProperty()) && ">=".equals(filter.getCP())) {
						filter.__setProperty("endperiod.begindate");
						filter.__setCP(">");
						filter.__setValue(DateUtils.getLastDateOfMonth(end));
						filter.or("endperiod.begindate", "is null", null);
					}
					// As above, a filter already renamed by the first check no longer matches
					// here.
					if("period.begindate".equals(filter.getProperty()) && "<=".equals(filter.getCP())) {
						filter.__setProperty("period.enddate");
						filter.__setValue(DateUtils.getLastDateOfMonth(end));
					}
				}
			}
		}
	}

}
