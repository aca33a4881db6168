/*
 * Builds or refreshes the type "0" price monitoring bill for one tax organization and one sales
 * month, as a scheduled task. It reads the organization id and sales month from the task
 * parameters, then loads the matching bill or creates a fresh one. It clears the bill's
 * new-product and verified entries and refills them from the material monitor models that
 * PriceMonitorService returns. Each model lands in one of the two entries, with n_ or o_ field
 * prefixes chosen by its new flag. The bill is saved in its own transaction, which is rolled back
 * and the error rethrown on any failure.
 */
package kd.taxc.tcct.business.task;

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
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcct.business.liquor.PriceMonitorService;
import kd.taxc.tcct.business.liquor.model.MaterialMonitorModel;

public class PriceMonitorTask extends AbstractTask {
	
	private final static Log logger = LogFactory.getLog(PriceMonitorTask.class);
	
	@Override
	public void execute(RequestContext requestcontext, Map<String, Object> map) throws KDException {
		
		// Both parameters must be present; if either is missing, no bill is touched and the task
		// only reports 100 percent.
		Object taxOrg = map.get("taxorg");
		Object salesMonth = map.get("salesMonth");
		if(taxOrg != null && salesMonth != null){

			feedbackProgress(5);
			
			// taxorg may be any object whose text is a long, but salesMonth must be a Long holding
			// epoch milliseconds because it is cast directly. The resulting Date is matched
			// against salesmonth by exact equality.
			Long orgId = Long.parseLong(taxOrg.toString());

			QFilter taxOrgFilter = new QFilter("org.id", "=", orgId);
			QFilter salesMonthFilter = new QFilter("salesmonth", "=", new Date((Long)salesMonth));
			QFilter typeFilter = new QFilter("type", "=", "0");
			QFilter[] priceMonitorBillFilters = new QFilter[] { taxOrgFilter, salesMonthFilter, typeFilter };
			boolean hasPriceMonitor = QueryServiceHelper.exists("tcct_pricemonitorbill", priceMonitorBillFilters);
			
			
			Date salesMonthDate = new Date((Long)salesMonth);
			DynamicObject priceMonitorBill;
			// Reusing an existing bill keeps its id, creator and status, and only pricingtype and
			// the two entries are rewritten. Rerunning the task for the same month therefore
			// replaces rows rather than adding duplicates.
			if (hasPriceMonitor) {
				priceMonitorBill =
				    BusinessDataServiceHelper.loadSingle("tcct_pricemonitorbill", priceMonitorBillFilters);
			} else {
				priceMonitorBill = BusinessDataServiceHelper.newDynamicObject("tcct_pricemonitorbill");
				priceMonitorBill.set("id", ID.genLongId());
				priceMonitorBill.set("org", orgId);
				priceMonitorBill.set("salesmonth", salesMonthDate);
				priceMonitorBill.set("billstatus", "A");
				priceMonitorBill.set("type", "0");
				priceMonitorBill.set("creator", RequestContext.get().getCurrUserId());
			}

			Long monitorBillId = priceMonitorBill.getLong("id");
			priceMonitorBill.set("pricingtype", "0");
			
			PriceMonitorService priceMonitorService = new PriceMonitorService(orgId, salesMonthDate);
			List<MaterialMonitorModel> materialMonitorList = priceMonitorService.getNewMaterialMonitor();
			DynamicObjectCollection newProductEntity = priceMonitorBill.getDynamicObjectCollection("newproductentity");
			// Both entries are emptied before the loop, so the bill holds exactly the models
			// returned in this run.
			newProductEntity.clear();
			DynamicObjectCollection verifiedEntry = priceMonitorBill.getDynamicObjectCollection("verifiedentry");
			verifiedEntry.clear();
			for (MaterialMonitorModel materialMonitor : materialMonitorList) {
				boolean isNew = materialMonitor.getInNew();
				Long materialId = materialMonitor.getMaterial();
				Long taxationPriceId = materialMonitor.getId();
				Long releaseMonth = materialMonitor.getReleaseMonth();
				Long entryId = ID.genLongId();
				// The new flag picks the target entry and every field prefix. For example, a model
				// whose getInNew() is true becomes a newproductentity row with n_material,
				// n_taxationprice and so on.
				DynamicObject entry = isNew ? newProductEntity.addNew() : verifiedEntry.addNew();
				entry.set("id", entryId);
				entry.set(isNew ? "n_material" : "o_material", materialId);
				entry.set(isNew ? "n_taxationprice" : "o_taxationprice", taxationPriceId);
				entry.set(isNew ? "n_salesmonth" : "o_salesmonth", materialMonitor.getSaleDate());
				entry.set(isNew ? "n_releasemonth" : "o_releasemonth", releaseMonth);
				entry.set(isNew ? "n_pricingmonth" : "o_pricingmonth",
				    isNew ? materialMonitor.getNewProductPriceAuditMonth()
				        : materialMonitor.getAuditProductPriceAuditMonth());
				// The same producerprice column holds the producer price for a new product but the
				// total amplitude for a verified one.
				entry.set(isNew ? "n_producerprice" : "o_producerprice",
				    isNew ? materialMonitor.getProducerPrice() : materialMonitor.getTotalAmplitude());
				entry.set(isNew ? "n_pricingresult" : "o_pricingresult", "0");
				entry.set(isNew ? "n_pricingtype" : "o_pricingtype", "A");
				entry.set(isNew ? "n_qty" : "o_qty", materialMonitor.getQty());
				entry.set(isNew ? "n_price" : "o_price", materialMonitor.getPrice());
				entry.set(isNew ? "n_amount" : "o_amount", materialMonitor.getAmount());
				entry.set(isNew ? "n_inapply" : "o_inapply", materialMonitor.getInApply());
				Set<Long> saleOrg = materialMonitor.getSaleOrg();
				if(saleOrg != null){
					// Each sale organization becomes one row of the multi-select orgs collection,
					// keyed by fbasedataid_id; a null set leaves the collection empty.
					DynamicObjectCollection orgCollection = entry.getDynamicObjectCollection(isNew ?"n_orgs" :"o_orgs");
					for (Long org : saleOrg) {
						DynamicObject orgsDynamicObject = orgCollection.addNew();
						orgsDynamicObject.set("fbasedataid_id", org);
					}
				}
				if (!isNew) {
					// Only verified rows carry a minimum taxation amount.
					entry.set("mintaxationamount", materialMonitor.getMinAmount());
				}
			}

			// requiresNew runs the save in its own transaction, and try-with-resources closes the
			// handle once the save block ends.
			try (TXHandle txHandle = TX.requiresNew("PriceMonitorSave")) {
				feedbackProgress(90);

				try {
					OperateOption operateOption = OperateOption.create();
					operateOption.setVariableValue("taskSave", "true");
					// An unsuccessful OperationResult is logged and thrown, so the save is rolled
					// back and the task fails.
					if (hasPriceMonitor) {
						OperationResult saveResult = SaveServiceHelper.saveOperate("tcct_pricemonitorbill",
						    new DynamicObject[] { priceMonitorBill }, operateOption);
						if (!saveResult.isSuccess()) {
							logger.error(saveResult.getMessage());
							throw new KDBizException(saveResult.getMessage());
						}
					} else {
						OperationResult saveResult = SaveServiceHelper.saveOperate("tcct_pricemonitorbill",
						    new DynamicObject[] { priceMonitorBill }, operateOption);
						if (!saveResult.isSuccess()) {
							logger.error(saveResult.getMessage());
							throw new KDBizException(saveResult.getMessage());
						}
					}
				} catch (Throwable e) {
					// Runtime errors thrown by the save itself are caught here as well, so they
					// also leave nothing committed.
					txHandle.markRollback();
					throw e;
				}
			}
		}
		feedbackProgress(100);
	}

	
}
