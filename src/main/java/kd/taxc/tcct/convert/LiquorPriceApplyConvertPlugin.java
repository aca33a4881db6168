/*
 * Fills target bills produced by converting liquor price source bills. For each target, the first
 * source bill is reloaded with selectFields, and the org's taxpayer name and social credit code
 * are looked up in tctb_tax_main. Rows of newproductentity and verifiedentry are copied into the
 * target's entryentity when their sales month equals the bill's salesmonth and their pricing
 * result is "1". Each copied row records the source bill id, source row id and originating
 * collection, and all rows share one price start date derived from salesmonth.
 */
package kd.taxc.tcct.convert;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcct.business.liquor.LiquorServiceHelper;

public class LiquorPriceApplyConvertPlugin extends AbstractConvertPlugIn {
    /**
     * Select list for the reloaded source bill; every field read below from sourceBill or its rows
     * appears here, including name, specs and startsaledate of the nested taxation price records.
     */
    private static String selectFields = "id,newproductentity,salesmonth,org,org.id,newproductentity.id,newproductentity" +
            ".n_orgs,newproductentity.n_salesmonth,newproductentity.n_pricingresult,newproductentity.n_taxationprice," +
            "newproductentity.n_taxationprice.id,newproductentity.n_taxationprice.name,newproductentity.n_taxationprice.specs," +
            "newproductentity.n_taxationprice.startsaledate,newproductentity.n_factoryprice,newproductentity.n_salesprice,newproductentity.n_salesprofitratio," +
            "newproductentity.n_pricingtype,newproductentity.n_material,newproductentity.n_taxationprice,verifiedentry,verifiedentry.id,verifiedentry.o_orgs," +
            "verifiedentry.o_salesmonth,verifiedentry.o_pricingresult,verifiedentry.o_taxationprice,verifiedentry.o_taxationprice.id,verifiedentry.o_taxationprice.name," +
            "verifiedentry.o_taxationprice.specs,verifiedentry.o_taxationprice.startsaledate,verifiedentry.o_material," +
            "verifiedentry.o_taxationprice,verifiedentry.o_factoryprice,verifiedentry.o_salesprice,verifiedentry.o_salesprofitratio," +
            "verifiedentry.o_pricingtype";


    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        // Only data entities of the target main type are filled.
        ExtendedDataEntity[] extendedDataEntities = targetExtDataEntitySet.FindByEntityKey(getTgtMainType().getName());
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // ConvertSource lists the source objects behind this target; only the first is used,
            // so a target built from several source bills is filled from one of them.
            List<DynamicObject> sourceList = (List<DynamicObject>) extendedDataEntity.getValue("ConvertSource");
            DynamicObject source = sourceList.get(0);
            /*查出完整的源单数据*/
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(getSrcMainType().getName(), selectFields, new QFilter("id", "=", source.get("id")).toArray());
            DynamicObject org = sourceBill.getDynamicObject("org");
            // Picks the org's tax main record under taxation system id 1 with entry status "1"; if
            // none is found, taxMain is null and manufacturer name and tax id stay blank on every
            // row.
            QFilter orgField = new QFilter("orgid.id", "=", org.getLong("id"));
            QFilter taxationSysFilter = new QFilter("taxorgentry.entry_taxationsys.id", "=",1L);
            QFilter statusSysFilter = new QFilter("taxorgentry.entry_status", "=","1");
            DynamicObject taxMain = QueryServiceHelper.queryOne("tctb_tax_main", "taxorgentry.entry_taxpayer as name,taxorgentry.entry_unifiedsocialcode as number", new QFilter[]{orgField,taxationSysFilter,statusSysFilter});
            Date salesMonth = sourceBill.getDate("salesmonth");
            // Computed once from salesmonth via LiquorServiceHelper.addMonths with 1 and shared by
            // every copied row.
            Date pricestartdate = LiquorServiceHelper.addMonths(salesMonth, 1);

            DynamicObjectCollection entryCollection = dataEntity.getDynamicObjectCollection("entryentity");


            DynamicObjectCollection newProductEntityCollection = sourceBill.getDynamicObjectCollection("newproductentity");
            // A row is kept only when its n_salesmonth compares equal to the header salesmonth
            // down to the millisecond; a null date on either side throws once a row is compared.
            List<DynamicObject> newProductEntityList = newProductEntityCollection.stream().filter(obj -> salesMonth.compareTo(obj.getDate("n_salesmonth")) == 0).collect(Collectors.toList());
            for (DynamicObject newProductEntity : newProductEntityList) {
                // Rows whose pricing result is anything but the string "1" are skipped.
                if("1".equals(newProductEntity.getString("n_pricingresult"))) {
                    // n_taxationprice is read twice: pricingResult supplies the product, spec and
                    // sale start date text, while taxationprice is stored as the row's reference.
                    DynamicObject pricingResult = newProductEntity.getDynamicObject("n_taxationprice");
                    BigDecimal factoryPrice = newProductEntity.getBigDecimal("n_factoryprice");
                    BigDecimal salesPrice = newProductEntity.getBigDecimal("n_salesprice");
                    BigDecimal salesProfitRatio = newProductEntity.getBigDecimal("n_salesprofitratio");
                    DynamicObject material = newProductEntity.getDynamicObject("n_material");
                    DynamicObject taxationprice = newProductEntity.getDynamicObject("n_taxationprice");
                    String pricingType = newProductEntity.getString("n_pricingtype");

                    // addNew appends the row to entryentity at once and the sets below fill it in
                    // place, so new-product rows always come before verified rows.
                    DynamicObject entry = entryCollection.addNew();
                    if (taxMain != null) {
                        entry.set("mfrname", taxMain.getString("name"));
                        entry.set("mfrtaxid", taxMain.getString("number"));
                    }
                    if (pricingResult != null) {
                        entry.set("product", pricingResult.getString("name"));
                        entry.set("spec", pricingResult.getString("specs"));
                        entry.set("salestartdate", pricingResult.getDate("startsaledate"));
                    }
                    // Copies the multi-select org ids of the source row into this row's orgs
                    // collection.
                    copyMulti(entry.getDynamicObjectCollection("orgs"), newProductEntity.getDynamicObjectCollection("n_orgs"));
                    entry.set("factoryprice", factoryPrice);
                    entry.set("saleprice", salesPrice);
                    entry.set("priceratio", salesProfitRatio);
                    entry.set("pricingtype", pricingType);
                    entry.set("pricestartdate", pricestartdate);
                    // srcid, srcentryid and entrytype together identify the exact source row each
                    // target row came from.
                    entry.set("srcid", sourceBill.getLong("id"));
                    entry.set("srcentryid", newProductEntity.getLong("id"));
                    entry.set("entrytype", "newproductentity");
                    entry.set("salesmonth", salesMonth);
                    entry.set("material", material);
                    entry.set("taxationprice", taxationprice);
                }
            }

            DynamicObjectCollection verifiedEntryCollection = sourceBill.getDynamicObjectCollection("verifiedentry");
            // Same month filter on o_salesmonth; the loop below mirrors the new-product loop with
            // the o_ fields and tags rows as verifiedentry.
            List<DynamicObject> verifiedEntityList = verifiedEntryCollection.stream().filter(obj -> salesMonth.compareTo(obj.getDate("o_salesmonth")) == 0).collect(Collectors.toList());
            for (DynamicObject verifiedEntry : verifiedEntityList) {
                if("1".equals(verifiedEntry.getString("o_pricingresult"))) {

                    DynamicObject pricingResult = verifiedEntry.getDynamicObject("o_taxationprice");
                    BigDecimal factoryPrice = verifiedEntry.getBigDecimal("o_factoryprice");
                    BigDecimal salesPrice = verifiedEntry.getBigDecimal("o_salesprice");
                    BigDecimal salesProfitRatio = verifiedEntry.getBigDecimal("o_salesprofitratio");
                    String pricingType = verifiedEntry.getString("o_pricingtype");
                    DynamicObject material = verifiedEntry.getDynamicObject("o_material");
                    DynamicObject taxationprice = verifiedEntry.getDynamicObject("o_taxationprice");

                    DynamicObject entry = entryCollection.addNew();
                    if (taxMain != null) {
                        entry.set("mfrname", taxMain.getString("name"));
                        entry.set("mfrtaxid", taxMain.getString("number"));
                    }
                    if (pricingResult != null) {
                        entry.set("product", pricingResult.getString("name"));
                        entry.set("spec", pricingResult.getString("specs"));
                        entry.set("salestartdate", pricingResult.getDate("startsaledate"));
                    }
                    copyMulti(entry.getDynamicObjectCollection("orgs"), verifiedEntry.getDynamicObjectCollection("o_orgs"));
                    entry.set("factoryprice", factoryPrice);
                    entry.set("saleprice", salesPrice);
                    entry.set("priceratio", salesProfitRatio);
                    entry.set("pricingtype", pricingType);
                    entry.set("pricestartdate", pricestartdate);
                    entry.set("srcid", sourceBill.getLong("id"));
                    entry.set("srcentryid", verifiedEntry.getLong("id"));
                    entry.set("entrytype", "verifiedentry");
                    entry.set("salesmonth", salesMonth);
                    entry.set("material", material);
                    entry.set("taxationprice", taxationprice);
                }
            }
        }

    }

    /**
     * Appends one row to orgs per row of oOrgs, copying only fbasedataid_id; rows already in orgs
     * are kept, duplicates are not checked, and nothing is added when orgs is null.
     */
    public void copyMulti(DynamicObjectCollection orgs, DynamicObjectCollection oOrgs) {
        if (orgs != null) {
            for (DynamicObject oOrg : oOrgs) {
                DynamicObject orgsDynamicObject = orgs.addNew();
                orgsDynamicObject.set("fbasedataid_id", oOrg.getLong("fbasedataid_id"));
            }
        }

    }


}
