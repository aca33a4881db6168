/*
 * Base for consumption-tax draft fetch engines that run rule fetch tasks per tax organization on a
 * thread pool and turn their results into cell summary objects. A subclass gets organizations from
 * getTaxOrgMap and rules per organization from getRuleMap, and submits TcctRuleFetchTask through
 * buildListFuture. It then collects results with getFutureResultMap, which flattens the futures
 * and merges maps by key, joining their "list" entries. The details are grouped by
 * getDimensionGroup, summed by buildSummaryDto, tagged with dynamic-row unique values, and can be
 * renumbered by reorderSummaryListAfterSort after rows are sorted. Smaller helpers parse rate
 * strings and add adjustment amounts.
 */
package kd.taxc.tcct.business.draft.fetchdata.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcct.business.setting.TcctRuleConfigBussiness;
import kd.taxc.tcct.common.dto.DraftDynamicRowDto;
import kd.taxc.tcct.common.dto.DraftFetchResultDto;
import kd.taxc.tcct.common.dto.TcctDraftEngineModel;
import kd.taxc.tcct.common.dto.TcctRuleFetchDetailDto;
import kd.taxc.tcct.common.enums.TcctRuleTypeEnum;

import org.apache.commons.lang3.ObjectUtils;

/***
 * 抽象的多组织分配处理
 */
public abstract class AbstractRuleEngine extends EngineTask<TcctDraftEngineModel, DraftFetchResultDto> {
	private static Log logger = LogFactory.getLog(AbstractRuleEngine.class);
	/**
	 * 返回涉税Map
	 *
	 * @param policyDynObj
	 * @return
	 */
	protected Map<Long, DynamicObject> getTaxOrgMap(Long bizorgId,DynamicObject policyDynObj) {
		Map<Long, DynamicObject> orgMap = new HashMap<>(4);
		String declaretype = policyDynObj.getString("declaretype");
		// declaretype "2" means summary filing: every org row of the policy is returned, keyed by
		// "orgid.id", with the first row kept on a duplicate id. Any other value returns only
		// bizorgId mapped to null, so callers must not rely on the row value.
		if("2".equals(declaretype)){
			//汇总申报
			DynamicObjectCollection orgentryentity = policyDynObj.getDynamicObjectCollection("orgentryentity");
			orgMap = orgentryentity.stream().collect(Collectors.toMap(a -> a.getLong("orgid.id"), b -> b, (m, n) -> m));
			return orgMap;
		}
		orgMap.put(bizorgId, null);
		return orgMap;
	}
	protected Map<Long, List<DynamicObject>> getRuleMap(String ruleEntityId,String draftpurpose,List<Long> taxorglist,DynamicObject policyDynObj) {
		HashMap<Long, List<DynamicObject>> map = new HashMap<>(0);
		TcctRuleTypeEnum typeEnum = TcctRuleTypeEnum.getByEntry(ruleEntityId);
		for (Long suborg : taxorglist) {
			// Rules are fetched one organization at a time; each map value is the helper's list
			// for this rule type, or null when its result has no such key.
			Map<TcctRuleTypeEnum, List<DynamicObject>> rules = TcctRuleConfigBussiness.getSharingAndOrgRules(Collections.singletonList(suborg), draftpurpose,typeEnum);
			map.put(suborg, rules.get(typeEnum));
		}
		return map;
	}
	protected List<Object> getFutureResult(List<Future<Object>> futures) throws InterruptedException, ExecutionException {
		List<Object> list = new ArrayList<>();
		for (Future<Object> future : futures) {
			if (future != null) {
				// get blocks on each future in list order; a task that failed throws
				// ExecutionException here and stops collection of the remaining futures.
				Object object = future.get();
				if (ObjectUtils.isNotEmpty(object)) {
					// Null futures and empty results are skipped, and a List result is flattened
					// one level, so a task returning [m1, m2] contributes m1 and m2 separately.
					if (object instanceof List) {
						list.addAll((List<?>) object);// flat
					} else {
						list.add(object);
					}
				}
			}
		}

		return list;
	}

	protected List<Future<Object>> buildListFuture(TcctDraftEngineModel engineModel, Long taxorg, DynamicObject rule, Date firstDateOfMonth, Date lastDateOfMonth, String entryKey, String fieldKey) {
		DynamicObjectCollection entryentity = rule.getDynamicObjectCollection(entryKey);
		TcctRuleFetchTask task = new TcctRuleFetchTask(entryentity, engineModel, taxorg, firstDateOfMonth, lastDateOfMonth, fieldKey);
		return ThreadPoolsService.getInstance().submitReturnFuture(task);
	}
	/**
	 * 用map返回future
	 * @param futures
	 * @return
	 * @throws InterruptedException
	 * @throws ExecutionException
	 */
	protected Map<String, Map<String, Object>> getFutureResultMap(List<Future<Object>> futures) throws InterruptedException, ExecutionException {
		List<Object> futureResults = getFutureResult(futures);
		return mergeToMap(futureResults);
	}

	protected Map<String, Map<String, Object>> mergeToMap(List<Object> futureResults) {
		Map<String, Map<String, Object>> result = new HashMap<>(16);
		for (Object o : futureResults) {
			// Each element must be a map from key to a map holding a "list" of
			// TcctRuleFetchDetailDto, or the casts fail.
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>)o;
			Iterator<? extends Entry<String, Map<String, Object>>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Entry<? extends String, ? extends Map<String, Object>> entry = it.next();
				// On a repeated key the later list is appended to the earlier one in place, so the
				// first map stored for the key is changed; e.g. key A with lists [d1] and [d2]
				// ends as A→[d1, d2].
				if (result.containsKey(entry.getKey())) {
					List<TcctRuleFetchDetailDto> list1 = (List<TcctRuleFetchDetailDto>)result.get(entry.getKey()).get("list");
					List<TcctRuleFetchDetailDto> list2 = (List<TcctRuleFetchDetailDto>)entry.getValue().get("list");
					list1.addAll(list2);
				} else {
					result.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return result;
	}

	/**
	 * 将税率转换为bigdecimal
	 * @param taxrate 税率
	 * @param scale 缩放量
	 * @return 转换之后的小数
	 */
	protected BigDecimal convertRateToBigdecimal(String taxrate, int scale) {
		BigDecimal rate = BigDecimal.ZERO;
		if (!EmptyCheckUtils.isEmpty(taxrate)) {
			try {
				// A percent string is divided by 100 at the given scale, e.g. "13%" with scale 4
				// gives 0.1300; unparseable text leaves zero because the exception is swallowed.
				rate = new BigDecimal(taxrate.replace("%", "")).divide(new BigDecimal(100), scale, BigDecimal.ROUND_HALF_UP);
			} catch (Exception e) {
			}
		}
		return rate;
	}

	protected BigDecimal convertRateToBigdecimalNoPercent(String taxrate, int scale) {
		BigDecimal rate = BigDecimal.ZERO;
		if (!EmptyCheckUtils.isEmpty(taxrate)) {
			try {
				// The value is used as written, without division: " 13 " with scale 2 gives 13.00,
				// "0.13" gives 0.13; parse errors leave zero.
				rate = new BigDecimal(taxrate.trim()).setScale(scale, BigDecimal.ROUND_HALF_UP);
			} catch (Exception e) {
			}
		}
		return rate;
	}

	private TcctRuleFetchDetailDto findFirstResultDetail(String key, Map<String, Map<String, Object>>... futureResultMaps) {
		TcctRuleFetchDetailDto detailDto = new TcctRuleFetchDetailDto();
		// Maps are searched in argument order and the first detail of the first non-empty list for
		// key is returned; if none is found a new empty dto is returned, never null.
		for (Map<String, Map<String, Object>> map : futureResultMaps) {
			Map<String, Object> detailMap = map.get(key);
			if (detailMap !=null) {
				List<TcctRuleFetchDetailDto> list = (List<TcctRuleFetchDetailDto>)detailMap.get("list");
				if (list !=null && list.size()>0) {
					detailDto = list.get(0);
					break;
				}
			}
		}
		return detailDto;
	}

	/**
	 * 多次分配，取到第一个detail
	 * @param originalMap
	 * @return
	 */
	public  TcctRuleFetchDetailDto findAny(Map<String, Map<String, Object>>... originalMap) {
		HashSet<String> keyset = new HashSet<>();
		for (Map<String, Map<String, Object>> map : originalMap) {
			keyset.addAll(map.keySet());
		}
		logger.info("keyset:{}",keyset);
		// HashSet order is unspecified, so which key counts as first is not defined by insertion
		// order; null is returned only when every map is empty.
		Optional<String> first = keyset.stream().findFirst();
		if (first.isPresent()) {
			return findFirstResultDetail(first.get(), originalMap);
		}else {
			return null;
		}
	}

	protected TcctRuleFetchDetailDto findFirstDetail(String key, Map<String, List<TcctRuleFetchDetailDto>>... dimensionGroups) {
	    TcctRuleFetchDetailDto detailDto = new TcctRuleFetchDetailDto();
        // Same search as findFirstResultDetail, but over lists already grouped by dimension.
        for (Map<String,List<TcctRuleFetchDetailDto>> map : dimensionGroups) {
            List<TcctRuleFetchDetailDto> list = map.get(key);
            if (list !=null && list.size()>0) {
                detailDto = list.get(0);
                break;
            }
        }
        return detailDto;
    }

	/**
	 * 汇总单元格汇总
	 * 单元格上可能有多个规则、多个凭证。这些都是明细项，我们按照规则进行分组。凭证进行聚合。
	 *
	 */
	protected RuleFetchCellSummaryDto buildSummaryDto(Long taxorg, DynamicObject rule, Map<String, List<TcctRuleFetchDetailDto>> dimensionGroup, String key,String reportItemKey) {
		// A missing key gives no details and a total of zero.
		List<TcctRuleFetchDetailDto> details = dimensionGroup.getOrDefault(key,new ArrayList<>());
		BigDecimal totalAmount = details.stream().map(a -> a.getFetchAmount()).reduce(BigDecimal.ZERO, BigDecimal::add);
		//汇总单元格汇总对象。明细项+汇总项
		RuleFetchCellSummaryDto summaryDto =new RuleFetchCellSummaryDto(rule.getDataEntityType().getName(),rule.getString("id"),reportItemKey,reportItemKey,totalAmount,totalAmount,BigDecimal.ZERO,totalAmount);
		RuleFetchCardDto cardDto = new RuleFetchCardDto(rule.getString("name"),rule.getString("id"), rule.getString("name"), taxorg, BigDecimal.ZERO,totalAmount, totalAmount,null);
		// The card gets its own list, so changing it leaves the group's list alone, though both
		// hold the same dto objects.
		cardDto.setRuleFetchDetailList(details.stream().map(a->a).collect(Collectors.toList()));//复制一份明细列表
		summaryDto.getRuleFetchCardList().add(cardDto);
		return summaryDto;
	}

	public void setUniqueValue(Map<String, String> rowMap, String dynno, Map<String, String> identityColumnMap, RuleFetchCellSummaryDto summaryDto) {
		Map<String,String> rowDataMap = new HashMap<>(4);
		for (Entry<String, String> entry : rowMap.entrySet()) {
			// Every key must contain '#'; the segment after the first '#' becomes the column name,
			// e.g. "a#b#c" gives "b".
			String[] split = entry.getKey().split("#");
			rowDataMap.put(split[1],entry.getValue());
		}
		// The identity columns used to build the unique value are those registered under dynno.
		String dynamicUniqueValue = DynamicRowService.getDynamicUniqueValue(summaryDto.getReportItem(), rowDataMap, identityColumnMap.get(dynno));
		summaryDto.setDynamicUniqueValue(dynamicUniqueValue);
	}

	protected void addToSummaryList(String dynamicRowNo, Map<String, String> identityColumnMap, List<RuleFetchCellSummaryDto> summaryList, HashMap<String, String> rowMap, RuleFetchCellSummaryDto... summaryDtos) {
		for (RuleFetchCellSummaryDto summaryDto : summaryDtos) {
			setUniqueValue(rowMap,dynamicRowNo, identityColumnMap,summaryDto);
			summaryList.add(summaryDto);
		}
	}

	protected  HashSet<String> getKeySet(Map<String, List<TcctRuleFetchDetailDto>>... maps) {
		HashSet<String> keyset = new HashSet<>();
		for (Map<String, List<TcctRuleFetchDetailDto>> map : maps) {
			keyset.addAll(map.keySet());
		}
		return keyset;
	}

	/**
	 * 将明细按照维度分配方案分组
	 * @param dimensionplan
	 * @param futureResultMap
	 * @return
	 */
	protected Map<String, List<TcctRuleFetchDetailDto>> getDimensionGroup(Long dimensionplan, Map<String, Map<String, Object>> futureResultMap) {
		// With a non-zero plan, details are grouped by "accountOrg#dimension", e.g. "100#D1". With
		// no plan (null or 0), every detail's accountOrg is overwritten to "0" on the shared dto
		// objects and the grouping is by tax org.
		if (dimensionplan!=null && !dimensionplan.equals(0L)) {
			return futureResultMap.values().stream().flatMap(a -> ((List<TcctRuleFetchDetailDto>) a.get("list")).stream()).collect(Collectors.groupingBy(a -> a.getAccountOrg() + "#" + a.getDemension()));
		}else {
			return futureResultMap.values().stream().flatMap(a -> ((List<TcctRuleFetchDetailDto>) a.get("list")).stream()).peek(a->a.setAccountOrg("0")).collect(Collectors.groupingBy(a -> a.getTaxorg()));
		}
	}

	protected Map<String, RuleFetchCellSummaryDto> getCellSummaryDtoMap(DraftDynamicRowDto draftDynamicRowDTO, String dynamicRowNo) {
		List<RuleFetchCellSummaryDto> fetchCellSummaryList = draftDynamicRowDTO.getFetchCellSummaryList();
		// The prefix is the dynamic row number up to its first '#', plus '#'; only summaries with
		// a unique value and a report item under that prefix are kept, and the first wins on a
		// duplicate value.
		String prefix = dynamicRowNo.split("#")[0]+"#";
		return fetchCellSummaryList.stream()
				.filter(a->(a.getDynamicUniqueValue() != null) && a.getReportItem().startsWith(prefix))
				.collect(Collectors.toMap(a -> a.getDynamicUniqueValue(), b -> b,(m,n)->m));
	}

	/**
	 * Replaces the middle segment of the report item with rowIndex: "a#b#c" becomes "a#5#c" and
	 * "a#c" becomes "a#5#c" for index 5; an item without '#' is left unchanged.
	 */
	protected void setReportItemWithRowIndex(RuleFetchCellSummaryDto summaryDto, int rowIndex) {
		String reportItemKey = summaryDto.getReportItem();
		int firstHash = reportItemKey.indexOf('#');
		if (firstHash >= 0) {
			String prefix = reportItemKey.substring(0, firstHash);
			String afterPrefix = reportItemKey.substring(firstHash + 1);
			int secondHash = afterPrefix.indexOf('#');
			String columnKey;
			if (secondHash >= 0) {
				columnKey = afterPrefix.substring(secondHash + 1);
			} else {
				columnKey = afterPrefix;
			}
			summaryDto.setReportItem(prefix + "#" + rowIndex + "#" + columnKey);
		}
	}

	protected void reorderSummaryListAfterSort(List<Map<String, String>> sortedRowList,
											   List<Map<String, String>> originalRowList,
											   List<RuleFetchCellSummaryDto> summaryList, String dynamicRowNo,
											   Map<String, String> identityColumnMap) {
		if (originalRowList.isEmpty() || summaryList.isEmpty()) {
			return;
		}
		// summaryList must hold the same count of dtos for every original row, in row order; e.g.
		// 3 rows and 6 dtos give 2 per row, so the row at old index 1 owns dtos 2 and 3. Integer
		// division drops any remainder.
		int summaryDtosPerRow = summaryList.size() / originalRowList.size();
		List<RuleFetchCellSummaryDto> newSummaryList = new ArrayList<>(summaryList.size());
		for (int newIdx = 0; newIdx < sortedRowList.size(); newIdx++) {
			Map<String, String> sortedRowMap = sortedRowList.get(newIdx);
			// Rows are matched by reference identity, so sortedRowList must contain the same map
			// objects as originalRowList; a row not found is skipped and its dtos are dropped.
			int oldIdx = findOriginalIndex(sortedRowMap, originalRowList);
			if (oldIdx < 0) {
				continue;
			}
			int rowNum = newIdx + 1; // 从 1 开始的序号
			for (int j = 0; j < summaryDtosPerRow; j++) {
				RuleFetchCellSummaryDto dto = summaryList.get(oldIdx * summaryDtosPerRow + j);
				setReportItemWithRowIndex(dto, rowNum);
				setUniqueValue(sortedRowMap, dynamicRowNo, identityColumnMap, dto);
				newSummaryList.add(dto);
			}
		}
		// The list is refilled in place so the caller's own reference sees the new order.
		summaryList.clear();
		summaryList.addAll(newSummaryList);
	}

	private int findOriginalIndex(Map<String, String> rowMap, List<Map<String, String>> originalRowList) {
		for (int i = 0; i < originalRowList.size(); i++) {
			if (originalRowList.get(i) == rowMap) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 累加调整项
	 * @param cellSummaryDtoMap 含调整额的汇总dto
	 * @param summaryDto 汇总dto
	 * @return 计算后的数额
	 */
	protected static BigDecimal addAdjustAmount(Map<String, RuleFetchCellSummaryDto> cellSummaryDtoMap, RuleFetchCellSummaryDto summaryDto) {
		// The adjustment is found by the summary's unique value; when none is found, zero is added
		// to the last amount.
		RuleFetchCellSummaryDto adjustSummaryDto = cellSummaryDtoMap.get(summaryDto.getDynamicUniqueValue());
		BigDecimal adjustAmount = (adjustSummaryDto == null) ? BigDecimal.ZERO : adjustSummaryDto.getAdjustAmount();
		return BigDecimalUtil.addObject(summaryDto.getLastAmount(),adjustAmount);
	}
}
