/*
 * Exercises the monthly liquor price-monitor bill: building it from a dialog through a scheduled
 * job, recalculating it, rating rows as fields change, pricing rows on save, and refusing deletion
 * of retrospect bills. The seed gives ORG an audited price parameter and OTHER one with status
 * "A". It also saves a new taxation price without history, an old one with history, an applied
 * approval naming the new price, and sales in January to March 2024. Helpers build unsaved bills
 * and verified rows, and the tests save them, open them and edit them through the model. rowResult
 * joins a row's pricingresult and pricingtype into one code such as "1D" for compact checks.
 */
package kd.taxc.tcct.formplugin.liquor;

import static kd.taxc.tcct.TestData.addRow;
import static kd.taxc.tcct.TestData.date;
import static kd.taxc.tcct.TestData.newRecord;
import static kd.taxc.tcct.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcct.TestData;

/** Jobs B1-B5: the monthly liquor price-monitor bill (new, recalculate, edit, save, delete). */
class PriceMonitorBillTest {

    static final long ORG = 100L;
    /**
     * OTHER is a consumption-tax org, but its price parameter has status "A", and the New dialog
     * refuses it.
     */
    static final long OTHER = 101L;
    static final long NEW_MATERIAL = 500L;
    static final long OLD_MATERIAL = 501L;
    /**
     * Entity name of the monitor bill, used for every load, open and operation here.
     */
    static final String BILL = "tcct_pricemonitorbill";
    /**
     * Ids of the two taxation prices saved in seed: the new one has no history, the old one has
     * one history row.
     */
    long newPrice;
    long oldPrice;

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Org");
        // a second consumption-tax org, whose price parameter is not audited, and an org without a card
        TestData.taxOrg(OTHER, "Other");
        save("bos_org", "id", 102L, "name", "No card", "number", "ORG102");
        save("bd_material", "id", NEW_MATERIAL, "number", "M500", "name", "New liquor");
        save("bd_material", "id", OLD_MATERIAL, "number", "M501", "name", "Old liquor");
        // One tax rate shared by both price parameters and both taxation prices.
        long taxRate = save("bd_taxrate", "number", "白酒", "name", "白酒").getLong("id");
        // ORG's parameter is audited ("C"), enabled and in force through 2024, unlike OTHER's
        // status "A" parameter.
        save("tcct_price_parameter", "useorg", ORG, "tpotax", taxRate, "status", "C", "enable", "1",
                "activedate", date("2024-01-01"), "expdate", date("2024-12-31"), "newpricemon", 6L,
                "oscillateprice", "1", "ospricemon", 3L, "totalamplitude", new BigDecimal("0.10"),
                "producerprice", new BigDecimal("0.70"));
        save("tcct_price_parameter", "useorg", OTHER, "tpotax", taxRate, "status", "A", "enable", "1");
        // The new product's price: sales start 2024-01-15 and there is no taxverifiedentry.
        DynamicObject fresh = newRecord("tcct_liquor_taxationprice", "name", "New", "number", "P1", "taxrate", taxRate,
                "taxorg", ORG, "startsaledate", date("2024-01-15"), "status", "C", "enable", "1", "noverified", false);
        addRow(fresh, "materialentity", "material", NEW_MATERIAL, "startdate", date("2024-01-15"));
        newPrice = save(fresh).getLong("id");
        // The old product's price, started 2023-01-01, with a history row of 80 from 2023-06-01.
        DynamicObject old = newRecord("tcct_liquor_taxationprice", "name", "Old", "number", "P2", "taxrate", taxRate,
                "taxorg", ORG, "startsaledate", date("2023-01-01"), "status", "C", "enable", "1", "noverified", false);
        addRow(old, "materialentity", "material", OLD_MATERIAL, "startdate", date("2023-01-01"));
        addRow(old, "taxverifiedentry", "mintaxationamount", new BigDecimal("80"), "startexecutedate", date("2023-06-01"));
        oldPrice = save(old).getLong("id");
        // the new product is in apply
        DynamicObject approval = newRecord("tcct_liquorpriceapproval", "org", ORG, "progrees", "1", "billstatus", "C");
        addRow(approval, "entryentity", "taxationprice", newPrice, "material", NEW_MATERIAL);
        save(approval);
        // The March sale of 3 gives the built bill's n_qty of 3; the old material sells in January
        // and February.
        sale(NEW_MATERIAL, "2024-03-05", 3, "120");
        sale(OLD_MATERIAL, "2024-01-10", 10, "50");
        sale(OLD_MATERIAL, "2024-02-03", 5, "40");
    }

    /**
     * Saves one sale of ORG with the amount derived from price and quantity, for example 3 × 120 =
     * 360.
     */
    private void sale(long material, String day, long qty, String price) {
        BigDecimal untaxPrice = new BigDecimal(price);
        save("tdm_sale", "taxorg", ORG, "org", ORG, "materiel", material, "quantity", BigDecimal.valueOf(qty),
                "untaxprice", untaxPrice, "untaxamount", untaxPrice.multiply(BigDecimal.valueOf(qty)), "bizdate", date(day));
    }

    /** A bill of the org and month, not saved yet. */
    private static DynamicObject bill(String month, String type) {
        // Type "0" is the normal monthly bill and type "1" the retrospect one; both start at
        // billstatus "A" and pricingtype "0".
        return newRecord(BILL, "org", ORG, "salesmonth", date(month), "type", type, "billstatus", "A", "pricingtype", "0");
    }

    /**
     * Adds a verified row dated in the bill's month, with producer price 0.10, the given
     * fluctuation, and a starting result of "0A". The row is returned so callers can set o_inapply
     * or its id.
     */
    private static DynamicObject verified(DynamicObject bill, long material, long price, long pricingMonths, String fluc) {
        return addRow(bill, "verifiedentry", "o_material", material, "o_taxationprice", price, "o_salesmonth",
                bill.getDate("salesmonth"), "o_pricingmonth", pricingMonths, "o_producerprice", new BigDecimal("0.10"),
                "o_pricefluc", new BigDecimal(fluc), "o_pricingresult", "0", "o_pricingtype", "A");
    }

    /**
     * Loads only id and type of ORG's bills for the month, used to count bills and tell the types
     * apart.
     */
    private static DynamicObject[] bills(String month) {
        return BusinessDataServiceHelper.load(BILL, "id,type", new QFilter[]{new QFilter("org.id", "=", ORG),
                new QFilter("salesmonth", "=", date(month))});
    }

    /** Asks the dialog for a bill of the org and month. */
    private static void confirm(FormView dialog, long org, String month) {
        dialog.getModel().setValue("taxorg", org);
        dialog.getModel().setValue("salesmonth", date(month));
        dialog.invokeOperation("do");
    }

    /** The form opened last is the bill with that pk, opened modally. */
    private static FormView assertBillOpened(FormView opener, Object pk) {
        // Checks that the newest shown form is the bill with the given pk and that it was opened
        // modally.
        FormView bill = opener.getLastShownForm();
        assertEquals(BILL, bill.getEntityId());
        BillShowParameter parameter = (BillShowParameter) bill.getFormShowParameter();
        assertEquals(pk, parameter.getPkId());
        assertEquals(ShowType.Modal, parameter.getOpenStyle().getShowType());
        return bill;
    }

    /**
     * For example, result "1" and type "D" give "1D".
     */
    private static String rowResult(DynamicObject row, String prefix) {
        return row.getString(prefix + "pricingresult") + row.getString(prefix + "pricingtype");
    }

    @Test
    void newFromTheListBuildsTheBillInATaskAndOpensIt() {
        ListView list = ListView.openList(BILL, null);
        // New on the list returns no result; it opens the modal dialog instead.
        assertNull(list.invokeOperation("new"));
        FormView dialog = list.getLastShownForm();
        assertEquals("tcct_pricemonitor_new", dialog.getEntityId());
        assertEquals(ShowType.Modal, dialog.getFormShowParameter().getOpenStyle().getShowType());
        // the org picker offers the consumption-tax orgs only
        ListShowParameter picker = dialog.f7("taxorg");
        // The first filter limits taxorg.id to the consumption-tax orgs ORG and OTHER; org 102 has
        // no card and is left out.
        QFilter orgFilter = picker.getListFilterParameter().getQFilters().get(0);
        assertEquals("taxorg.id", orgFilter.getProperty());
        assertEquals(Set.of(ORG, OTHER), new HashSet<>((Set<?>) orgFilter.getValue()));

        // The last job id before each confirm shows whether confirming started a task.
        String jobBefore = JobForm.lastJobId();
        // OTHER is refused with an error, the dialog stays open and no job starts.
        confirm(dialog, OTHER, "2024-03-01");
        assertEquals(List.of("此税务组织不是白酒的生产企业，无需价格监测，请重新选择税务组织。"), dialog.getMessages("error"));
        assertFalse(dialog.isClosed());
        assertEquals(jobBefore, JobForm.lastJobId());

        // ORG is accepted: a job builds one type "0" bill for March and opens it modally from the
        // list.
        confirm(dialog, ORG, "2024-03-01");
        assertTrue(dialog.isClosed());
        String jobId = JobForm.lastJobId();
        assertNotEquals(jobBefore, jobId);
        DynamicObject[] built = bills("2024-03-01");
        assertEquals(1, built.length);
        FormView bill = assertBillOpened(list, built[0].getPkValue());
        DynamicObject data = bill.getModel().getDataEntity();
        assertEquals("0", data.getString("type"));
        assertEquals(3L, data.getDynamicObjectCollection("newproductentity").get(0).getLong("n_qty"));
        assertTrue(data.getDynamicObjectCollection("newproductentity").get(0).getBoolean("n_inapply"));
        assertEquals(3, data.getDynamicObjectCollection("verifiedentry").size());

        // the user clicks the finished task: the bill opens again and the task is cleared
        assertTrue(JobForm.clickTask(jobId, list).isClearTask());
        assertNotEquals(bill, assertBillOpened(list, built[0].getPkValue()));
        assertNull(JobForm.queryTask(jobId));

        // a second New for the month opens the bill without a task
        list.invokeOperation("new");
        confirm(list.getLastShownForm(), ORG, "2024-03-01");
        assertEquals(jobId, JobForm.lastJobId());
        assertBillOpened(list, built[0].getPkValue());
        assertEquals(1, bills("2024-03-01").length);
    }

    @Test
    void newFromTheBillOpensTheMonthsBillOrBuildsIt() {
        // March already has a bill, so New for March opens it without a job; February has none, so
        // New starts a job that builds it.
        DynamicObject march = save(bill("2024-03-01", "0"));
        FormView form = FormView.openForm(BILL, march.getPkValue(), null);
        String jobBefore = JobForm.lastJobId();
        assertNull(form.invokeOperation("new"));
        confirm(form.getLastShownForm(), ORG, "2024-03-01");
        assertEquals(jobBefore, JobForm.lastJobId());
        assertBillOpened(form, march.getPkValue());

        form.invokeOperation("new");
        confirm(form.getLastShownForm(), ORG, "2024-02-01");
        assertNotEquals(jobBefore, JobForm.lastJobId());
        DynamicObject[] february = bills("2024-02-01");
        assertEquals(1, february.length);
        assertBillOpened(form, february[0].getPkValue());
    }

    @Test
    void newCountsOnlyTypeZeroBillsAndTheTaskClickNeedsItsParameters() {
        // A type "1" bill for the month does not count as existing, so New still builds a type "0"
        // bill and the month ends with two bills.
        save(bill("2024-03-01", "1"));
        ListView list = ListView.openList(BILL, null);
        list.invokeOperation("new");
        confirm(list.getLastShownForm(), ORG, "2024-03-01");
        DynamicObject[] built = bills("2024-03-01");
        assertEquals(2, built.length);
        // Picks the type "0" bill because the load order of the two bills is not fixed.
        DynamicObject typeZero = "0".equals(built[0].getString("type")) ? built[0] : built[1];
        assertBillOpened(list, typeZero.getPkValue());

        // the task's parameters are gone from the cache: a message, and the task is cleared
        String jobId = JobForm.lastJobId();
        // Overwrites the job's cached parameters in the "PriceMonitor" cache with an empty string.
        // Clicking the task then shows a message, opens no form and still clears the task.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("PriceMonitor").put(jobId, "");
        int shown = list.getShownForms().size();
        assertTrue(JobForm.clickTask(jobId, list).isClearTask());
        assertEquals(List.of("任务已经结束，参数获取失败。"), list.getMessages("message"));
        assertEquals(shown, list.getShownForms().size());
    }

    @Test
    void recalculateRerunsTheTaskAndRefreshesTheBill() {
        // The saved row has n_qty 1; recalculating rebuilds it from the March sales to 3, keeps
        // the same pk and builds no second bill.
        DynamicObject march = bill("2024-03-01", "0");
        addRow(march, "newproductentity", "n_material", NEW_MATERIAL, "n_taxationprice", newPrice, "n_qty", 1L);
        save(march);
        FormView form = FormView.openForm(BILL, march.getPkValue(), null);
        assertTrue(form.invokeOperation("updatevalue").isSuccess());
        DynamicObject data = form.getModel().getDataEntity();
        assertEquals(march.getPkValue(), data.getPkValue());
        assertEquals(1, data.getDynamicObjectCollection("newproductentity").size());
        assertEquals(3L, data.getDynamicObjectCollection("newproductentity").get(0).getLong("n_qty"));
        assertEquals(3, data.getDynamicObjectCollection("verifiedentry").size());
        assertEquals(1, bills("2024-03-01").length);

        // a subordinate org with a tax org of its own sells the material in the month too: both are summed
        save("bos_org", "id", 103L, "name", "Branch", "number", "ORG103", "parent", ORG);
        save("tdm_sale", "taxorg", 103L, "org", 103L, "materiel", NEW_MATERIAL, "quantity", BigDecimal.valueOf(2),
                "untaxprice", new BigDecimal("120"), "untaxamount", new BigDecimal("240"), "bizdate", date("2024-03-20"));
        form.invokeOperation("updatevalue");
        DynamicObject summed = form.getModel().getDataEntity().getDynamicObjectCollection("newproductentity").get(0);
        assertEquals(5L, summed.getLong("n_qty"));
        assertEquals(0, new BigDecimal("600").compareTo(summed.getBigDecimal("n_amount")));

        // a retrospect bill (type "1") is not recalculated
        DynamicObject retrospect = save(bill("2024-02-01", "1"));
        FormView retrospectForm = FormView.openForm(BILL, retrospect.getPkValue(), null);
        String jobBefore = JobForm.lastJobId();
        retrospectForm.invokeOperation("updatevalue");
        assertEquals(jobBefore, JobForm.lastJobId());
        assertTrue(retrospectForm.getModel().getEntryEntity("verifiedentry").isEmpty());
    }

    @Test
    void editingRatesTheRowsAndTheBill() {
        DynamicObject march = bill("2024-03-01", "0");
        // Two rows share the old material and price, so editing one rates both; the third row, for
        // the new price, is in apply.
        verified(march, OLD_MATERIAL, oldPrice, 3, "0");
        verified(march, OLD_MATERIAL, oldPrice, 3, "0");
        verified(march, NEW_MATERIAL, newPrice, 3, "0").set("o_inapply", true);
        // Both new-product rows are released 2 and 8 months against 6 pricing months with producer
        // ratio 0.70; the second is in apply.
        addRow(march, "newproductentity", "n_releasemonth", 2L, "n_pricingmonth", 6L, "n_producerprice", new BigDecimal("0.70"),
                "n_pricingresult", "0");
        addRow(march, "newproductentity", "n_releasemonth", 8L, "n_pricingmonth", 6L, "n_producerprice", new BigDecimal("0.70"),
                "n_pricingresult", "0", "n_inapply", true);
        save(march);
        FormView form = FormView.openForm(BILL, march.getPkValue(), null);
        DynamicObjectCollection rows = form.getModel().getEntryEntity("verifiedentry");
        DynamicObjectCollection newRows = form.getModel().getEntryEntity("newproductentity");

        // verified rows: every row of the material and price is rated together
        form.getModel().setValue("o_pricefluc", new BigDecimal("0.05"), 1);
        assertEquals("0A", rowResult(rows.get(0), "o_"));
        form.getModel().setValue("o_pricefluc", new BigDecimal("0.20"), 0);
        assertEquals(List.of("1D", "1D", "0A"), List.of(rowResult(rows.get(0), "o_"), rowResult(rows.get(1), "o_"),
                rowResult(rows.get(2), "o_")));
        assertEquals("1", form.getModel().getValue("pricingtype"));
        form.getModel().setValue("o_pricefluc", new BigDecimal("-0.20"), 0);
        assertEquals("0A", rowResult(rows.get(1), "o_"));
        assertEquals("0", form.getModel().getValue("pricingtype"));
        form.getModel().setValue("o_pricefluc", new BigDecimal("-0.05"), 1);
        assertEquals("1E", rowResult(rows.get(0), "o_"));
        form.getModel().setValue("o_pricefluc", new BigDecimal("0.50"), 2);
        assertEquals("0C", rowResult(rows.get(2), "o_"));
        assertEquals("1E", rowResult(rows.get(1), "o_"));

        // new products: released within the pricing months and at least the producer's ratio
        form.getModel().setValue("n_salesprofitratio", new BigDecimal("0.75"), 0);
        assertEquals("0A", rowResult(newRows.get(0), "n_"));
        form.getModel().setValue("n_salesprofitratio", new BigDecimal("0.50"), 0);
        assertEquals("1B", rowResult(newRows.get(0), "n_"));
        form.getModel().setValue("n_salesprofitratio", new BigDecimal("0.75"), 1);
        assertEquals("0C", rowResult(newRows.get(1), "n_"));
        assertEquals("1", form.getModel().getValue("pricingtype"));
    }

    @Test
    void fillingSeveralRowsAtOnceRatesEachOfThem() {
        DynamicObject march = bill("2024-03-01", "0");
        verified(march, OLD_MATERIAL, oldPrice, 3, "0");
        verified(march, NEW_MATERIAL, newPrice, 3, "0");
        for (int i = 0; i < 2; i++) {
            addRow(march, "newproductentity", "n_releasemonth", 2L, "n_pricingmonth", 6L, "n_producerprice",
                    new BigDecimal("0.70"), "n_pricingresult", "0");
        }
        save(march);
        FormView form = FormView.openForm(BILL, march.getPkValue(), null);
        FormModel model = (FormModel) form.getModel();
        // fillRows writes one value into rows 0 and 1 in one step; each filled row must still be
        // rated, giving 1D and 1B for both.
        model.fillRows("o_pricefluc", new BigDecimal("0.20"), 0, 1);
        model.fillRows("n_salesprofitratio", new BigDecimal("0.50"), 0, 1);

        DynamicObjectCollection rows = model.getEntryEntity("verifiedentry");
        assertEquals(List.of("1D", "1D"), List.of(rowResult(rows.get(0), "o_"), rowResult(rows.get(1), "o_")));
        DynamicObjectCollection newRows = model.getEntryEntity("newproductentity");
        assertEquals(List.of("1B", "1B"), List.of(rowResult(newRows.get(0), "n_"), rowResult(newRows.get(1), "n_")));
    }

    @Test
    void saveFromTheBillCopiesTheSwingRowsAndPricesFromPastMonths() {
        // January and February bills with fluctuation 0.15 for the old price provide the past
        // months for the March rating on save.
        for (String month : new String[]{"2024-01-01", "2024-02-01"}) {
            DynamicObject past = bill(month, "0");
            verified(past, OLD_MATERIAL, oldPrice, 3, "0.15");
            save(past);
        }
        DynamicObject march = bill("2024-03-01", "0");
        verified(march, OLD_MATERIAL, oldPrice, 3, "0");
        save(march);

        // the user fills a swing row of the first monitored row
        FormView form = FormView.openForm(BILL, march.getPkValue(), null);
        IDataModel model = form.getModel();
        // The swing row is created under verified row 0 and linked to it through c_entryid with
        // that row's id.
        long rowId = model.getEntryEntity("verifiedentry").get(0).getLong("id");
        model.setEntryCurrentRowIndex("verifiedentry", 0);
        int swing = model.createNewEntryRow("priceswingsentity");
        model.setValue("c_entryid", rowId, swing);
        model.setValue("c_pricebase", new BigDecimal("100"), swing);
        model.setValue("c_mthavgsale", new BigDecimal("112"), swing);
        model.setValue("c_pricefluc", new BigDecimal("0.12"), swing);
        // The save copies the swing row's 0.12 and 112 into the parent row and rates it 1D with
        // header 1, both in storage and in the open form's model.
        assertTrue(form.invokeOperation("save").isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(march.getPkValue(), BILL);
        DynamicObject saved = stored.getDynamicObjectCollection("verifiedentry").get(0);
        assertEquals(0, new BigDecimal("0.12").compareTo(saved.getBigDecimal("o_pricefluc")));
        assertEquals(0, new BigDecimal("112").compareTo(saved.getBigDecimal("o_mthavgsale")));
        assertEquals("1D", rowResult(saved, "o_"));
        assertEquals("1", stored.getString("pricingtype"));
        assertEquals("1D", rowResult(form.getModel().getEntryEntity("verifiedentry").get(0), "o_"));
    }

    @Test
    void savePricesEachKindOfRowAndATaskSaveSkipsIt() {
        // Past months down by 0.15 for the old price, so March's -0.20 row has every month down.
        for (String month : new String[]{"2024-01-01", "2024-02-01"}) {
            DynamicObject past = bill(month, "0");
            verified(past, OLD_MATERIAL, oldPrice, 3, "-0.15");
            save(past);
        }
        DynamicObject march = bill("2024-03-01", "0");
        verified(march, OLD_MATERIAL, oldPrice, 3, "-0.20");
        // The new material under the old price has no past-month rows; the new price row has one
        // pricing month and is in apply.
        verified(march, NEW_MATERIAL, oldPrice, 3, "0.20");
        verified(march, NEW_MATERIAL, newPrice, 1, "0.20");
        addRow(march, "newproductentity", "n_material", NEW_MATERIAL, "n_taxationprice", newPrice, "n_releasemonth", 6L,
                "n_pricingmonth", 6L, "n_producerprice", new BigDecimal("0.70"));
        addRow(march, "newproductentity", "n_material", OLD_MATERIAL, "n_taxationprice", oldPrice, "n_releasemonth", 6L,
                "n_pricingmonth", 6L, "n_producerprice", new BigDecimal("0.70"), "n_salesprofitratio", new BigDecimal("0.50"));
        addRow(march, "newproductentity", "n_material", OLD_MATERIAL, "n_taxationprice", oldPrice, "n_releasemonth", 2L,
                "n_pricingmonth", 6L, "n_producerprice", new BigDecimal("0.70"), "n_salesprofitratio", new BigDecimal("0.50"));
        save(march);
        // TestData.save above only stores the bill; saveOperate runs the save operation that
        // prices the rows.
        assertTrue(SaveServiceHelper.saveOperate(BILL, new DynamicObject[]{march}, OperateOption.create()).isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(march.getPkValue(), BILL);
        DynamicObjectCollection rows = stored.getDynamicObjectCollection("verifiedentry");
        // all months down by the band: E; too few months: A; in apply: C
        assertEquals(List.of("1E", "0A", "0C"), List.of(rowResult(rows.get(0), "o_"), rowResult(rows.get(1), "o_"),
                rowResult(rows.get(2), "o_")));
        DynamicObjectCollection newRows = stored.getDynamicObjectCollection("newproductentity");
        // in apply: C; released for the pricing months below the producer's ratio: B; else A
        assertEquals(List.of("0C", "1B", "0A"), List.of(rowResult(newRows.get(0), "n_"), rowResult(newRows.get(1), "n_"),
                rowResult(newRows.get(2), "n_")));
        assertEquals("1", stored.getString("pricingtype"));

        // a retrospect bill keeps the results of its rows with enough months
        DynamicObject retrospect = bill("2024-04-01", "1");
        verified(retrospect, OLD_MATERIAL, oldPrice, 1, "0.50").set("o_pricingtype", "D");
        save(retrospect);
        SaveServiceHelper.saveOperate(BILL, new DynamicObject[]{retrospect}, OperateOption.create());
        DynamicObject kept = BusinessDataServiceHelper.loadSingle(retrospect.getPkValue(), BILL);
        assertEquals("0D", rowResult(kept.getDynamicObjectCollection("verifiedentry").get(0), "o_"));
        assertEquals("0", kept.getString("pricingtype"));

        // the task's save neither copies swing rows nor prices
        DynamicObject april = bill("2024-04-01", "0");
        DynamicObject row = verified(april, OLD_MATERIAL, oldPrice, 1, "-0.50");
        // The id is set so the swing row's c_entryid 9002 points at this row.
        row.set("id", 9002L);
        addRow(row, "priceswingsentity", "c_entryid", 9002L, "c_pricefluc", new BigDecimal("0.30"));
        OperateOption taskSave = OperateOption.create();
        // With taskSave set, the save keeps the row at 0A with -0.50 and does not copy the swing
        // row's 0.30.
        taskSave.setVariableValue("taskSave", "true");
        assertTrue(SaveServiceHelper.saveOperate(BILL, new DynamicObject[]{april}, taskSave).isSuccess());
        DynamicObject aprilRow = BusinessDataServiceHelper.loadSingle(april.getPkValue(), BILL)
                .getDynamicObjectCollection("verifiedentry").get(0);
        assertEquals("0A", rowResult(aprilRow, "o_"));
        assertEquals(0, new BigDecimal("-0.50").compareTo(aprilRow.getBigDecimal("o_pricefluc")));
    }

    @Test
    void deleteRefusesARetrospectBillUnlessThePricingResultDeletesIt() {
        DynamicObject current = save(bill("2024-03-01", "0"));
        DynamicObject retrospect = save(bill("2024-02-01", "1"));
        ListView list = ListView.openList(BILL, null);
        list.selectRows(retrospect.getPkValue());
        // Deleting the retrospect bill from the list fails with a message that sends the user to
        // the pricing result query; the current bill deletes and the retrospect one remains.
        OperationResult refused = list.invokeOperation("delete");
        assertFalse(refused.isSuccess());
        assertEquals("“版本类型”=“追溯监测”时，不支持删除，请到“白酒核定计税价格申请结果查询”进行删除。", refused.getMessage());
        list.selectRows(current.getPkValue());
        assertTrue(list.invokeOperation("delete").isSuccess());
        assertEquals(List.of(retrospect.getPkValue()), ids());

        OperateOption fromResult = OperateOption.create();
        // The deleteForm variable set to PricingResult lets the same delete remove the retrospect
        // bill.
        fromResult.setVariableValue("deleteForm", "PricingResult");
        assertTrue(OperationServiceHelper.executeOperate("delete", BILL, new Object[]{retrospect.getPkValue()}, fromResult).isSuccess());
        assertTrue(ids().isEmpty());
    }

    private static List<Object> ids() {
        // Ids of every monitor bill left in storage, used to check what a delete removed.
        return QueryServiceHelper.query(BILL, "id", new QFilter[0]).stream().map(r -> (Object) r.getLong("id")).toList();
    }
}
