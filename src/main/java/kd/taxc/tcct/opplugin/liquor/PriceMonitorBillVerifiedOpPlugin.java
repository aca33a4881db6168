/*
 * Operation plugin that gives each product row of a price monitor bill a pricing result flag and a
 * type letter. New product rows are judged from release and pricing months and the profit ratio
 * against the producer price. Verified rows are judged from price fluctuations of the same
 * material and taxation price, collected from other stored bills of the same org and retrace time
 * over a look-back window. The bill's pricingtype becomes "1" when any row gets result "1".
 */
package kd.taxc.tcct.opplugin.liquor;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcct.business.liquor.LiquorServiceHelper;

public class PriceMonitorBillVerifiedOpPlugin extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("type");
		e.getFieldKeys().add("verifiedentry");
		e.getFieldKeys().add("salesmonth");
		e.getFieldKeys().add("retracetime");

		e.getFieldKeys().add("verifiedentry.o_pricebase");
		e.getFieldKeys().add("verifiedentry.o_pricingmonth");
		e.getFieldKeys().add("verifiedentry.o_mthavgsale");
		e.getFieldKeys().add("verifiedentry.o_pricefluc");

		e.getFieldKeys().add("verifiedentry.priceswingsentity");
		e.getFieldKeys().add("verifiedentry.priceswingsentity.c_pricebase");
		e.getFieldKeys().add("verifiedentry.priceswingsentity.c_mthavgsale");
		e.getFieldKeys().add("verifiedentry.priceswingsentity.c_pricefluc");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		boolean taskSave = getOption().containsVariable("taskSave");
		// 价格监测-重算任务打标记豁免
		if(taskSave){
			return;
		}
		for (DynamicObject dataEntity : dataEntities) {
			getTaxationPriceSet();
			Long id = dataEntity.getLong("id");
			DynamicObject org = dataEntity.getDynamicObject("org");
			Long orgId = org.getLong("id");
			Date salesMonth = dataEntity.getDate("salesmonth");
			Date retraceTime = dataEntity.getDate("retracetime");
			String type = dataEntity.getString("type");
			// isPricing starts at "0" per bill and only ever moves to "1"; rows ending in A or C,
			// or skipped, never reset it.
			String isPricing = "0";

			DynamicObjectCollection newProductEntity = dataEntity.getDynamicObjectCollection("newproductentity");
			for (DynamicObject newProduct : newProductEntity) {
				DynamicObject material = newProduct.getDynamicObject("n_material");
				// A missing material or taxation price gives id 0, but such ids never reach
				// isApproval because the first branch needs both objects.
				long materialId = material == null ? 0L : material.getLong("id");
				DynamicObject taxationPrice = newProduct.getDynamicObject("n_taxationprice");
				long taxationPriceId = taxationPrice == null ? 0L : taxationPrice.getLong("id");
				int release = newProduct.getInt("n_releasemonth");
				int pricing = newProduct.getInt("n_pricingmonth");
				BigDecimal salesprofitratio = newProduct.getBigDecimal("n_salesprofitratio");
				BigDecimal producerprice = newProduct.getBigDecimal("n_producerprice");
				// An existing approval wins over the month rule: release 6, pricing 3 and ratio
				// 0.1 against producer price 0.2 would give B, but give C when isApproval is true.
				if(material != null && taxationPrice != null  && LiquorServiceHelper.isApproval(orgId,materialId,taxationPriceId)){
					newProduct.set("n_pricingresult", "0");
					newProduct.set("n_pricingtype", "C");
				}else if(release >= pricing && salesprofitratio.compareTo(producerprice)<=0){
					isPricing = "1";
					newProduct.set("n_pricingresult", "1");
					newProduct.set("n_pricingtype", "B");
				}else {
					newProduct.set("n_pricingresult", "0");
					newProduct.set("n_pricingtype", "A");
				}
			}

			DynamicObjectCollection verifiedEntry = dataEntity.getDynamicObjectCollection("verifiedentry");
			for (DynamicObject verified : verifiedEntry) {
				DynamicObject material = verified.getDynamicObject("o_material");
				long materialId = material.getLong("id");
				DynamicObject taxationPrice = verified.getDynamicObject("o_taxationprice");
				long taxationPriceId = taxationPrice.getLong("id");
				int pricing = verified.getInt("o_pricingmonth");
				BigDecimal pricefluc = verified.getBigDecimal("o_pricefluc");
				// The window runs from the date addMonths returns for minus pricing months up to
				// salesMonth, both ends inclusive.
				Date startDate = LiquorServiceHelper.addMonths(salesMonth,-pricing);
				BigDecimal producerPrice = verified.getBigDecimal("o_producerprice");
				QFilter orgFilter = new QFilter("org.id", "=", orgId);
				// The current bill is excluded from the query and its own fluctuation appended
				// afterwards, so it counts once even if already saved.
				QFilter entryFilter = new QFilter("id", "!=", id);
				QFilter materialFilter = new QFilter("verifiedentry.o_material.id", "=", material.getLong("id"));
				QFilter taxationPriceFilter = new QFilter("verifiedentry.o_taxationprice.id", "=", taxationPrice.getLong("id"));
				QFilter retraceTimeFilter = new QFilter("retracetime", "=", retraceTime);
				QFilter salesMonthFilter = new QFilter("salesmonth", ">=", startDate).and("salesmonth", "<=", salesMonth);
				QFilter[] filters = {orgFilter, entryFilter, materialFilter, taxationPriceFilter, retraceTimeFilter, salesMonthFilter};
				String selectFields = "id,salesmonth,type,retracetime,verifiedentry,verifiedentry.o_pricefluc as pricefluc";
				DynamicObjectCollection priceflucQuery = QueryServiceHelper.query(dataEntity.getDataEntityType().getName(), selectFields, filters);
				List<BigDecimal> priceflucList = priceflucQuery.stream().map(v -> v.getBigDecimal("pricefluc")).collect(Collectors.toList());
				priceflucList.add(pricefluc);
				// Too few values gives A before any other rule; e.g. pricing 3 with one stored
				// bill plus the current row gives 2 values.
				if(priceflucList.size() < pricing){
					verified.set("o_pricingresult", "0");
					verified.set("o_pricingtype", "A");
				}else if(!"1".equals(type) && LiquorServiceHelper.isApproval(orgId,materialId,taxationPriceId)){
					verified.set("o_pricingresult", "0");
					verified.set("o_pricingtype", "C");
				}else if("1".equals(type)){
					continue;
				}else if(priceflucList.stream().allMatch(v -> v.compareTo(producerPrice)>=0)){
					isPricing = "1";
					verified.set("o_pricingresult", "1");
					verified.set("o_pricingtype", "D");
				}else if(priceflucList.stream().allMatch(v -> v.compareTo(producerPrice.negate())<=0)){
					isPricing = "1";
					verified.set("o_pricingresult", "1");
					verified.set("o_pricingtype", "E");
				}else{
					verified.set("o_pricingresult", "0");
					verified.set("o_pricingtype", "A");
				}
			}
			// Written after both entry lists, so one B, D or E row anywhere marks the bill "1".
			dataEntity.set("pricingtype", isPricing);
		}
	}

	/**
	 * @return java.util.Set<java.lang.String>
	 * @description 查询tcct_liquorpriceapproval中申请进度为0、1的数据，返回“物料-计税价格”组合
	 */
	private Set<String> getTaxationPriceSet() {
		String[] progrees = {"0","1"};
		QFilter progreesFilter = new QFilter("progrees", "in", progrees);
		DynamicObjectCollection liquorPriceApprovals = QueryServiceHelper.query(this.getClass().getName(), "tcct_liquorpriceapproval", "entryentity.material as material,entryentity.taxationprice as taxationprice", new QFilter[]{progreesFilter}, "");
		// Each approval entry row becomes materialId-taxationPriceId, e.g. 101 and 7 give "101-7";
		// the set drops duplicate pairs.
		return liquorPriceApprovals.stream().map(obj -> String.format("%s-%s", obj.getLong("material"), obj.getLong("taxationprice"))).collect(Collectors.toSet());
	}
}
