/*
 * Rebuilds price monitoring history for a pricing result bill, one month at a time, as a scheduled
 * task. It parses a start and end date, loads the pricing result by id to get its organization and
 * bill number, and asks PriceMonitorServiceHelper for the months between the dates. For each month
 * it creates a new type "1" monitoring bill linked to the pricing result. It fills only the
 * verified entry, from the models PriceMonitorService returns for the given taxation prices. After
 * all months are saved, the pricing result is flagged with pushmonitor "1".
 */
package kd.taxc.tcct.business.task;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcct.business.liquor.PriceMonitorService;
import kd.taxc.tcct.business.liquor.PriceMonitorServiceHelper;
import kd.taxc.tcct.business.liquor.model.MaterialMonitorModel;

public class RetracePriceMonitorTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(RetracePriceMonitorTask.class);
	private static final String PRICING_RESULT = "tcct_liquo_pricingresult";
	
	@Override
	public void execute(RequestContext requestcontext, Map<String, Object> map) throws KDException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// 获取参数
		Object id = map.get("id");
		Date startDate = null;
		Date endDate = null;
		try {
			// Both dates must be strings in yyyy-MM-dd form; a parse failure becomes a
			// KDBizException carrying the parser's message.
			startDate = simpleDateFormat.parse((String) map.get("startDate"));
			endDate = simpleDateFormat.parse((String) map.get("endDate"));
		} catch (ParseException e1) {
			throw new KDBizException(e1.getMessage());
		}
		@SuppressWarnings("unchecked")
        List<Object> taxationPrice = (List<Object>) map.get("taxationPrice");

		// 通过id找计价结果单
		DynamicObject pricingResult = BusinessDataServiceHelper.loadSingle(id, PRICING_RESULT);
		DynamicObject taxOrg = pricingResult.getDynamicObject("org");
		Long orgId = taxOrg.getLong("id");

		// 获取月份
		List<Date> dateByMonth = PriceMonitorServiceHelper.getDateByMonth(startDate, endDate);

		feedbackProgress(5);
		
		for (Date salesMonth : dateByMonth) {
			// 每个月份新建一张价格监控单，独立事务保存
			DynamicObject priceMonitorBill = BusinessDataServiceHelper.newDynamicObject("tcct_pricemonitorbill");
				priceMonitorBill.set("id", ID.genLongId());
				priceMonitorBill.set("org", orgId);
				priceMonitorBill.set("salesmonth", salesMonth);
				priceMonitorBill.set("billstatus", "A");
				// 根据计价结果单借一下id
				priceMonitorBill.set("pricingresultid", id);
				// Type "1" separates these retrace bills from the type "0" bills of the monthly
				// task, which that task and its click handler filter on.
				priceMonitorBill.set("type", "1");
				priceMonitorBill.set("pricingtype", "0");
				priceMonitorBill.set("pricingresultnumber", pricingResult.getString("billno"));

			// 后面是插入已核价
			PriceMonitorService priceMonitorService = new PriceMonitorService(orgId, salesMonth);
			List<MaterialMonitorModel> materialMonitorList = priceMonitorService.getRetraceMaterialMonitor(taxationPrice);
			DynamicObjectCollection verifiedEntry = priceMonitorBill.getDynamicObjectCollection("verifiedentry");
			verifiedEntry.clear();
			for (MaterialMonitorModel materialMonitor : materialMonitorList) {
				// Models flagged as new are skipped, so the bill holds only verified rows with o_
				// fields. As in the monthly task, o_producerprice takes the total amplitude.
				if(!materialMonitor.getInNew()){
					Long materialId = materialMonitor.getMaterial();
					Long taxationPriceId = materialMonitor.getId();
					Long releaseMonth = materialMonitor.getReleaseMonth();
					Long entryId = ID.genLongId();
					DynamicObject entry = verifiedEntry.addNew();
					entry.set("id", entryId);
					entry.set("o_material", materialId);
					entry.set("o_taxationprice", taxationPriceId);
					entry.set("o_salesmonth", materialMonitor.getSaleDate());
					entry.set("o_releasemonth", releaseMonth);
					entry.set("o_pricingmonth", materialMonitor.getAuditProductPriceAuditMonth());
					entry.set("o_producerprice", materialMonitor.getTotalAmplitude());
					entry.set("o_pricingresult", "0");
					entry.set("o_pricingtype", "A");
					entry.set("o_qty", materialMonitor.getQty());
					entry.set("o_price", materialMonitor.getPrice());
					entry.set("o_amount", materialMonitor.getAmount());
					entry.set("o_inapply", materialMonitor.getInApply());
					entry.set("mintaxationamount", materialMonitor.getMinAmount());
					Set<Long> saleOrg = materialMonitor.getSaleOrg();
					// Each sale organization becomes one orgs row keyed by fbasedataid_id; a null
					// set leaves the collection empty.
					if(saleOrg != null){
						DynamicObjectCollection orgCollection = entry.getDynamicObjectCollection("o_orgs");
						for (Long org : saleOrg) {
							DynamicObject orgsDynamicObject = orgCollection.addNew();
							orgsDynamicObject.set("fbasedataid_id", org);
						}
					}
				}
			}

			// Every month gets its own requiresNew transaction. Months saved before a failing
			// month therefore stay committed, while the failing month is rolled back.
			try (TXHandle txHandle = TX.requiresNew("PriceMonitorRetraceSave")) {
				// Progress is reported as 90 for each month, so it stays at 90 until the flag
				// below is saved.
				feedbackProgress(90);

				try {
					OperateOption operateOption = OperateOption.create();
					operateOption.setVariableValue("taskSave", "true");
					OperationResult saveResult = SaveServiceHelper.saveOperate("tcct_pricemonitorbill",
					    new DynamicObject[] { priceMonitorBill }, operateOption);
					if (!saveResult.isSuccess()) {
						logger.error(saveResult.getMessage());
						throw new KDBizException(saveResult.getMessage());
					}
				} catch (Throwable e) {
					txHandle.markRollback();
					throw e;
				}
			}
		}

		// Set only after every month is processed without an exception. An unsuccessful save fails
		// the task, so the flag is not set then.
		pricingResult.set("pushmonitor", "1");
		// This update runs after the loop, outside the per-month transactions.
		SaveServiceHelper.update(pricingResult);
		feedbackProgress(100);
	}
	
}
