/*
 * On audit of pricing-result bills, each entry's taxation price reference is collected together
 * with the entry's amount and start date and the bill's id, number, apply date and approval date.
 * The referenced taxation price records are then loaded in one query. On each record, the latest
 * verified entry is closed using the new start date, and a new open-ended entry sourced from the
 * bill is appended. All loaded records are saved in one call inside a transaction.
 * onPreparePropertys must list every field that beginOperationTransaction reads from the bills.
 */
package kd.taxc.tcct.opplugin.liquor;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcct.business.liquor.LiquorServiceHelper;
import kd.taxc.tcct.business.task.RetracePriceMonitorTask;

/**
 * 【加价计税依据管理】审核
 */
public class PricingResultAuditOpPlugin extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(RetracePriceMonitorTask.class);

    /**
     * Entity key of the taxation price records that receive the new verified entries.
     */
    private static final String TAXATION_PRICE = "tcct_liquor_taxationprice";

    /**
     * Requests the header and entry fields read in beginOperationTransaction, so they are present
     * on the data entities the operation passes in.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("approvaldate");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.taxationprice");
        e.getFieldKeys().add("entryentity.taxationprice.id");
        e.getFieldKeys().add("entryentity.pricestartdate");
        e.getFieldKeys().add("entryentity.amount");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Keyed by taxation price id. When two entries, in one bill or across the audited bills,
        // point at the same taxation price, the one read last replaces the earlier one, so each
        // taxation price gets at most one new verified entry per audit.
        HashMap<Long, TaxationPrice> taxationPriceMap = new HashMap<>();

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            long id = dataEntity.getLong("id");
            String billNo = dataEntity.getString("billno");
            Date applyDate = dataEntity.getDate("startdate");
            Date approvedDate = dataEntity.getDate("approvaldate");

            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                DynamicObject taxationPriceDynamicObject = entry.getDynamicObject("taxationprice");
                long taxationPriceId = taxationPriceDynamicObject.getLong("id");
                Date startDate = entry.getDate("pricestartdate");
                BigDecimal amount = entry.getBigDecimal("amount");

                TaxationPrice taxationPrice = new TaxationPrice();
                taxationPrice.taxationPriceId = taxationPriceId;
                taxationPrice.startDate = startDate;
                taxationPrice.applyDate = applyDate;
                taxationPrice.approvedDate = approvedDate;
                taxationPrice.amount = amount;
                taxationPrice.sourceId = id;
                taxationPrice.sourceNumber = billNo;

                taxationPriceMap.put(taxationPriceId, taxationPrice);
            }
        }

        // Every verified-entry column written below is selected, so the loaded records carry these
        // values when they are saved back.
        String selectField = "id," +
                "taxverifiedentry," +
                "taxverifiedentry.mintaxationamount," +
                "taxverifiedentry.applydate," +
                "taxverifiedentry.approveddate," +
                "taxverifiedentry.startexecutedate," +
                "taxverifiedentry.endexecutedate," +
                "taxverifiedentry.sourcetype," +
                "taxverifiedentry.sourcenumber," +
                "taxverifiedentry.sourceid";
        // Only the taxation prices referenced by the audited entries are loaded; each loaded id is
        // a key of the map, so the lookup below finds its snapshot.
        QFilter idFilter = new QFilter("id", "in", taxationPriceMap.keySet());
        DynamicObject[] taxationPrices = BusinessDataServiceHelper.load(TAXATION_PRICE, selectField, idFilter.toArray());

        // 为税务口径赋值
        for (DynamicObject taxationPrice : taxationPrices) {
            long id = taxationPrice.getLong("id");
            TaxationPrice taxationPriceObj = taxationPriceMap.get(id);

            DynamicObjectCollection entryCollection = taxationPrice.getDynamicObjectCollection("taxverifiedentry");
            // Entries are taken in collection order, and the last one is treated as the period
            // still running. It is closed relative to the new start date, using
            // LiquorServiceHelper.addDays with -1, so the earlier period ends as the new one takes
            // over. A record with no entries simply gets its first entry.
            if (entryCollection.size() > 0) {
                DynamicObject entry = entryCollection.get(entryCollection.size() - 1);
                entry.set("endexecutedate", LiquorServiceHelper.addDays(taxationPriceObj.startDate, -1));
            }

            // The new entry has no end date until a later audit closes it through the step above.
            // Sourcetype "1", the bill number and the bill id link it back to the audited bill.
            DynamicObject entry = entryCollection.addNew();
            entry.set("mintaxationamount", taxationPriceObj.amount);
            entry.set("applydate", taxationPriceObj.applyDate);
            entry.set("approveddate", taxationPriceObj.approvedDate);
            entry.set("startexecutedate", taxationPriceObj.startDate);
            entry.set("endexecutedate", null);
            entry.set("sourcetype", "1");
            entry.set("sourcenumber", taxationPriceObj.sourceNumber);
            entry.set("sourceid", taxationPriceObj.sourceId);
        }

        // Saves in the operation's transaction, so a failed or rolled-back audit undoes it too.
        try (TXHandle handle = TX.required("taxation_price_save")) {
            // On any failure the error is logged, the transaction is marked for rollback and the
            // throwable is rethrown, so the audit operation itself fails.
            try {
                SaveServiceHelper.save(taxationPrices);
            } catch (Throwable throwable) {
                logger.error(throwable);
                handle.markRollback();
                throw throwable;
            }
        }
    }

    /**
     * Snapshot of one entry's values copied into the new verified entry; taxationPriceId repeats
     * the map key.
     */
    private static class TaxationPrice {
        public long sourceId;
        public long taxationPriceId;
        public Date applyDate;
        public Date approvedDate;
        public Date startDate;
        public BigDecimal amount;
        public String sourceNumber;
    }
}
