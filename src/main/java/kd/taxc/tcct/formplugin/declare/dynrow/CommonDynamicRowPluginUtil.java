/*
 * Static helpers for declaration dynamic rows, which build a map from rate entry id and
 * calculation type to levy item id, list the rate entry ids an org may use in a period, load rate
 * entries keyed by id, and parse rate strings into BigDecimal values. The methods share no state,
 * and each one makes its own service calls.
 */
package kd.taxc.tcct.formplugin.declare.dynrow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcct.formplugin.constant.TcctConstants;

public class CommonDynamicRowPluginUtil {


	//查询征收品目映射
	//可能会有1个税目下有多个征收品目情况，也可能没有。
	//key:税目id_计算类型
	public static Map<String,String> queryMappingZspm(){
		Map<String,String> postMap = new HashMap<>(16);
		// The query returns only ids, so the full records are loaded next to reach the referenced
		// zspm and taxrate objects.
		DynamicObjectCollection zspmSmgxDyns = QueryServiceHelper.query("tpo_xfs_zspm_smgx", "id",
				new QFilter[] {new QFilter("id", ">", 0)});
		DynamicObject[] zspmSmgxDs = BusinessDataServiceHelper.load(zspmSmgxDyns.stream().map(dyn -> dyn.get("id")).toArray(),
				MetadataServiceHelper.getDataEntityType("tpo_xfs_zspm_smgx"));
		// These localized labels are matched against levy item names, so the match follows the
		// current language's text.
		String cj = ResManager.loadKDString("从价","CommonDynamicRowPluginUtil_0","taxc-tcct");
		String cl = ResManager.loadKDString("从量","CommonDynamicRowPluginUtil_1","taxc-tcct");
        for (DynamicObject zspmDy : zspmSmgxDs) {
            DynamicObject zspmObj = zspmDy.getDynamicObject("zspm");
            DynamicObject taxRate = zspmDy.getDynamicObject("taxrate");
            // Rows that lack either reference add no key.
            if (null == zspmObj || null == taxRate) {
                continue;
            }
            String jslx = taxRate.getString("taxabletype");
            // For type "1", the levy item name picks the key suffix, and the 从价 check runs first.
            // For example, rate id 100 with a name containing 从价 gives "100_3", a name containing
            // only 从量 gives "100_2", and a name with neither adds nothing. Other types use
            // taxabletype itself as the suffix. A later row with the same key overwrites an
            // earlier one.
            if ("1".equals(jslx)) {
                if (zspmObj.getString("name").contains(cj)) {
                    postMap.put(taxRate.getString("id") + TcctConstants.LINK_STR + 3, zspmObj.getString("id"));
                } else if (zspmObj.getString("name").contains(cl)) {
                    postMap.put(taxRate.getString("id") + TcctConstants.LINK_STR + 2, zspmObj.getString("id"));
                }
            } else {
                postMap.put(taxRate.getString("id") + TcctConstants.LINK_STR + jslx, zspmObj.getString("id"));
            }
        }
		return postMap;
	}

	/**
	 * Uses only the first main record returned for the org. An enabled category entry only has to
	 * exist; its contents are not read. With no data or no enabled entry, the list comes back
	 * empty.
	 */
	public static ArrayList<Long> queryXfsUsableItem(Long orgid, Date skssqq, Date skssqz) {
		//启用的消费税主表
		ArrayList<Long> useableItem = new ArrayList<>(4);
		TaxResult<List<DynamicObject>> taxrst =TaxcMainDataServiceHelper.queryTaxcMainCategoryByOrgIdsAndTaxtype(Collections.singletonList(orgid), "xfs");
		if(EmptyCheckUtils.isNotEmpty(taxrst.getData())) {
			DynamicObject main=taxrst.getData().get(0);
			DynamicObjectCollection dycs=	main.getDynamicObjectCollection("categoryentryentity");
			Optional<DynamicObject> cateEntry = dycs.stream().filter(x -> "1".equals(x.getString("enable"))).findFirst();
			String taxlimit=DeclareUtils.convertDate2DeadLine(skssqq, skssqz);
			if(cateEntry.isPresent()) {
				DynamicObjectCollection rows=main.getDynamicObjectCollection("xfsentity");
				for(DynamicObject row:rows) {
					Date xfsstartdate=row.getDate("xfsstartdate");
					Date xfsenddate=row.getDate("xfsenddate");
					// A row counts when it starts on or before skssqq, has no end date or ends on
					// or after skssqz, and its xfsperiod equals the deadline string for the
					// period.
					if(xfsstartdate.compareTo(skssqq) <=0 && (xfsenddate==null || xfsenddate.compareTo(skssqz)>=0) && taxlimit.equals(row.getString("xfsperiod"))) {
						// Rows sharing one rate entry add its id more than once.
						useableItem.add(row.getLong("xfstaxitemrate.id"));
					}
				}
			}
		}
		return useableItem;
	}

	public static Map<Long, DynamicObject> queryTaxItemMap(List<Long> taxItemIds) {
		DynamicObjectCollection items = QueryServiceHelper.query("tpo_tcct_taxrateentry",
				"id,number,name,proportionaltaxrate,taxabletype,quotataxrate,quotaunit",
				new QFilter[] { new QFilter("id", "in", taxItemIds) });

		if (EmptyCheckUtils.isNotEmpty(items)) {
			// Builds a map from each row's id to the row itself; an empty result falls through to
			// a new empty map.
			return items.stream().collect(Collectors.toMap(row -> row.getLong("id"), row -> row));
		}
		return new HashMap<>(16);
	}
	
	//税率转比例
		 public static BigDecimal convertRateToBigdecimal(String taxrate, int scale) {
		        // Removes "%" and divides by 100, rounding half-up at scale. For example, "56%" at
		        // scale 4 gives 0.5600, and "5" gives 0.0500. Text that is empty or fails to
		        // parse, including text with spaces since nothing is trimmed, leaves zero.
		        BigDecimal rate = BigDecimal.ZERO;
		        if (!EmptyCheckUtils.isEmpty(taxrate)) { // 税率不为空
		            try {
		                rate = new BigDecimal(taxrate.replace("%", "")).divide(new BigDecimal(100),
		                scale, BigDecimal.ROUND_HALF_UP); // 除以100，按scale保留小数并四舍五入
		            } catch (Exception e) {}
		        }
		        return rate;
		    }
	 //税率(不含百分号)转数值
			 public static BigDecimal convertRateToBigdecimalNoPercent(String taxrate, int scale) {
			        // Trims the text and keeps its value as it is, rounding half-up at scale. For
			        // example, "0.175" at scale 2 gives 0.18, while "12%" fails to parse and
			        // yields zero.
			        BigDecimal rate = BigDecimal.ZERO;
			        if (!EmptyCheckUtils.isEmpty(taxrate)) { // 税率不为空
			            try {
			                rate = new BigDecimal(taxrate.trim()).setScale(scale, BigDecimal.ROUND_HALF_UP); // 按scale保留小数并四舍五入
			            } catch (Exception e) {}
			        }
			        return rate;
			    }

}
