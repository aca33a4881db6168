/*
 * Checks the price-difference adjustment ledger of the liquor tax item. An auto-collect dialog,
 * opened from the list, compares February sale ledger rows and deemed-sale book rows with each
 * material's minimum taxable price and saves one adjustment for each row priced below it. The bill
 * form fills its defaults and recomputes the differences as its fields change. Each test starts
 * from the seed, which resets org 100 and gives it a CNY base currency, a liquor item and a beer
 * item registered from January 2024, and one material with a unit and a minimum price of 100. The
 * ledger and book helpers add February rows of the liquor item, and autoCollect opens the dialog
 * and sets its collection date for the caller to save.
 */
package kd.taxc.tcct.formplugin.tax;

import static kd.taxc.tcct.TestData.assertAmount;
import static kd.taxc.tcct.TestData.date;
import static kd.taxc.tcct.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.taxc.tcct.TestData;

/** E6: the liquor price-difference adjustment ledger: auto collect and its bill. */
class TaxAdjustTest {

    static final long ORG = 100L;
    static final long MATERIAL = 500L;
    /**
     * Ids of the two tax items the seed creates, refreshed before every test from what
     * TestData.taxItem returns.
     */
    long liquor;
    long beer;

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Org");
        save("bd_currency", "id", 900L, "number", "CNY");
        // The org's base currency, 900, is the currency the bill form is expected to default to in
        // adjustmentBillDefaultsAndCascades.
        save("bos_org", "id", ORG, "basecurrency", 900L);
        liquor = TestData.taxItem("白酒", "1");
        beer = TestData.taxItem("啤酒", "3");
        // Both items are registered from 2024-01-01. A February or March period therefore finds
        // both, and the May 2023 period in the bill test finds neither.
        TestData.xfsItem(ORG, liquor, "aysb", "2024-01-01");
        TestData.xfsItem(ORG, beer, "aysb", "2024-01-01");
        save("bd_measureunits", "id", 810L, "name", "bottle");
        save("bd_material", "id", MATERIAL, "number", "M500", "name", "Liquor", "modelnum", "500ml", "baseunit", 810L);
        // MATERIAL gets a minimum taxable price of 100 from January. Every expected difference
        // below is 100 minus the row's price.
        TestData.liquorPrice(ORG, liquor, MATERIAL, "2024-01-01", "100");
    }

    /** A February sale tax ledger row of the liquor item. */
    void ledger(long material, String taxPrice, String qty) {
        // Every ledger row uses the liquor item as its taxrate and covers February 2024, a
        // leap-year month that ends on the 29th.
        save("tcct_sale_tax_ledger", "org", ORG, "taxrate", liquor, "material", material, "startdate", date("2024-02-01"),
                "enddate", date("2024-02-29"), "taxprice", new BigDecimal(taxPrice), "saleqty", new BigDecimal(qty));
    }

    /** A February deemed-sale book row of the liquor item. */
    void book(long material, String taxPrice, String qty) {
        // The deemed-sale book stores the same facts under its own field names (materieid, useqty,
        // taxperiodstart/end). They are used as they stand.
        save("tcct_deemed_sale_book", "org", ORG, "useorg", ORG, "taxrate", liquor, "materieid", material,
                "taxperiodstart", date("2024-02-01"), "taxperiodend", date("2024-02-29"),
                "taxprice", new BigDecimal(taxPrice), "useqty", new BigDecimal(qty));
    }

    /**
     * Runs the list's autocollect operation, checks that the dialog it shows is
     * tcct_adjust_tax_collect, and sets the collection date. Nothing is stored until the caller
     * invokes save on the returned dialog.
     */
    static FormView autoCollect(ListView list, String collectionDate) {
        list.invokeOperation("autocollect");
        FormView dialog = list.getLastShownForm();
        assertEquals("tcct_adjust_tax_collect", dialog.getEntityId());
        dialog.getModel().setValue("collectiondate", date(collectionDate));
        return dialog;
    }

    @Test
    void autoCollectAddsAdjustmentsForLedgerAndBookRowsBelowTheMinimumPrice() {
        // a later price record whose material period starts after February gives no minimum
        DynamicObject later = TestData.liquorPrice(ORG, liquor, MATERIAL, "2024-03-01", null);
        // The entry has a minimum of 150 and starts executing in January, but its record starts in
        // March. The expected minprice of 100 shows that this record is passed over for February.
        TestData.addRow(later, "taxverifiedentry", "mintaxationamount", new BigDecimal("150"), "startexecutedate", date("2024-01-01"));
        save(later);
        ledger(MATERIAL, "80", "3");
        // Priced at 120, above the minimum of 100, so this row gives no adjustment, and only two
        // adjustments are expected.
        ledger(MATERIAL, "120", "1");
        book(MATERIAL, "90", "10");
        ListView list = ListView.openList("tcct_adjust_tax_ledger", null);
        FormView dialog = autoCollect(list, "2024-03-10");
        // only the liquor item gives a row
        DynamicObjectCollection rows = dialog.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals(liquor, rows.get(0).getLong("taxrate.id"));
        // The dialog row takes the start of the ledger period, 2024-02-01, not the March
        // collection date.
        assertEquals(date("2024-02-01"), rows.get(0).getDate("startdate"));

        dialog.invokeOperation("save");
        // Saving closes the dialog and adds the adjustments to the list it was opened from.
        assertTrue(dialog.isClosed());
        assertEquals(List.of("生成核价调整补税台账成功。", "生成核价调整补税台账成功。"), list.getMessages("success"));
        // The list order is not relied on. Sorting by quantity puts the sale row (qty 3) before
        // the book row (qty 10).
        List<DynamicObject> adjustments = list.getRows().stream()
                .sorted((a, b) -> a.getBigDecimal("qty").compareTo(b.getBigDecimal("qty"))).collect(Collectors.toList());
        assertEquals(2, adjustments.size());
        DynamicObject sale = adjustments.get(0);
        assertEquals("2024-02-01~2024-02-29", sale.getString("startperiodstr"));
        assertEquals(MATERIAL, sale.getLong("material.id"));
        assertAmount("3", sale.get("qty"));
        assertAmount("100", sale.get("minprice"));
        // 100 - 80 = 20 per unit, and 20 x 3 = 60 in total.
        assertAmount("20", sale.get("taxpricedif"));
        assertAmount("60", sale.get("taxamountdif"));
        // On a stored adjustment istax reads as the text "1". The bill form holds it as a Boolean
        // (see the bill test).
        assertEquals("1", sale.getString("istax"));
        DynamicObject book = adjustments.get(1);
        assertEquals(MATERIAL, book.getLong("material.id"));
        // Book row: 100 - 90 = 10 per unit, and 10 x 10 = 100.
        assertAmount("10", book.get("taxpricedif"));
        assertAmount("100", book.get("taxamountdif"));
    }

    @Test
    void theLatestExecutionStartGivesTheMinimum() {
        long other = 501L;
        // A separate material keeps this test's minimum apart from the 100 the seed gives
        // MATERIAL.
        save("bd_material", "id", other, "number", "M501", "name", "Other");
        // the newer minimum is listed before the older one
        DynamicObject price = TestData.liquorPrice(ORG, liquor, other, "2024-01-01", "120");
        TestData.addRow(price, "taxverifiedentry", "mintaxationamount", new BigDecimal("100"), "startexecutedate", date("2023-01-01"));
        save(price);
        ledger(other, "80", "3");
        ListView list = ListView.openList("tcct_adjust_tax_ledger", null);
        autoCollect(list, "2024-03-10").invokeOperation("save");
        // The ledger price of 80 is below both minima. The expected 120 is the record's own
        // minimum, not the added entry of 100 that starts in 2023.
        assertAmount("120", list.getRows().get(0).get("minprice"));
    }

    @Test
    void noAdjustmentForAMaterialWithoutAMinimum() {
        long other = 501L;
        save("bd_material", "id", other, "number", "M501", "name", "Other");
        // A null minimum gives material 501 no minimum at all.
        TestData.liquorPrice(ORG, liquor, other, "2024-01-01", null);
        ledger(MATERIAL, "80", "3");
        ledger(other, "90", "4");
        book(other, "80", "10");
        ListView list = ListView.openList("tcct_adjust_tax_ledger", null);
        autoCollect(list, "2024-03-10").invokeOperation("save");
        // Neither the ledger row nor the book row of material 501 yields an adjustment. Only
        // MATERIAL's row at 80 x 3 is saved.
        assertEquals(1, list.getRows().size());
        assertEquals(MATERIAL, list.getRows().get(0).getLong("material.id"));
    }

    @Test
    void zeroDeclaredOrgGetsNoCollectRows() {
        // Turns on the zero-declaration parameter for the org under this app id. No ledger rows
        // are seeded, so the test checks only that the dialog reports the org and builds no rows.
        save("bos_app_parameter", "appid", "0WN4LZ29HLGY", "org", ORG, "zerodeclare", true);
        ListView list = ListView.openList("tcct_adjust_tax_ledger", null);
        FormView dialog = autoCollect(list, "2024-03-10");
        assertTrue(dialog.getMessages("error").contains("“Org”组织的消费税为零申报，不生成下方数据行。"));
        assertEquals(0, dialog.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void adjustmentBillDefaultsAndCascades() {
        FormView view = FormView.openForm("tcct_adjust_tax_ledger", null, null);
        IDataModel model = view.getModel();
        // this month, from the 1st at 00:00:00 to its last day at 23:59:59
        SimpleDateFormat second = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The expected period is the current month, so it moves with the clock. Calendar.set
        // leaves the milliseconds untouched, and both sides are therefore compared as text to the
        // second.
        Calendar month = Calendar.getInstance();
        month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 0, 0, 0);
        assertEquals(second.format(month.getTime()), second.format(model.getValue("startdate")));
        month.add(Calendar.MONTH, 1);
        // A month forward and one second back gives the last day at 23:59:59. For February 2024
        // that is 2024-02-29 23:59:59.
        month.add(Calendar.SECOND, -1);
        assertEquals(second.format(month.getTime()), second.format(model.getValue("enddate")));
        assertEquals(ORG, ((DynamicObject) model.getValue("org")).getLong("id"));
        assertEquals(900L, ((DynamicObject) model.getValue("currency")).getLong("id"));
        // The form defaults to the liquor item, although beer is registered for the org as well.
        assertEquals(liquor, ((DynamicObject) model.getValue("taxrate")).getLong("id"));
        assertFalse(view.getMessages("tip").isEmpty());
        assertEquals(Boolean.TRUE, view.getEnabled("minprice"));
        // without a unit the quantity gets its number format
        List<String> actions = ((ClientViewProxy) view.getService(IClientViewProxy.class)).getActions();
        assertTrue(actions.contains("addAction updateFmt=qty"), actions.toString());

        model.setValue("bizdate", date("2024-02-10"));
        // Choosing the material fills its name, model and base unit from bd_material. The business
        // date of February 10 lets the January price record supply the minimum of 100.
        model.setValue("material", MATERIAL);
        assertEquals("Liquor", model.getValue("materialname"));
        assertEquals("500ml", model.getValue("model"));
        assertEquals(810L, ((DynamicObject) model.getValue("measureunit")).getLong("id"));
        assertAmount("100", model.getValue("minprice"));
        model.setValue("qty", new BigDecimal("3"));
        model.setValue("taxprice", new BigDecimal("80"));
        // With qty 3 and price 80: 100 - 80 = 20 per unit and 60 in total, and istax becomes true.
        assertAmount("20", model.getValue("taxpricedif"));
        assertAmount("60", model.getValue("taxamountdif"));
        assertEquals(true, model.getValue("istax"));
        model.setValue("taxprice", new BigDecimal("120"));
        // At price 120: 100 - 120 = -20, and -20 x 3 = -60, so istax turns false. The difference
        // is kept as a negative number, not cleared.
        assertAmount("-60", model.getValue("taxamountdif"));
        assertEquals(false, model.getValue("istax"));
        model.setValue("qty", new BigDecimal("2"));
        // Changing only the quantity also recomputes the total: -20 x 2 = -40.
        assertAmount("-40", model.getValue("taxamountdif"));

        // whole months; the item is looked up for the period
        model.setValue("startdate", date("2024-03-05"));
        // A start date inside a month snaps to its first day, and the end date follows to one
        // second before the next month, 2024-03-31 23:59:59.
        assertEquals(date("2024-03-01"), model.getValue("startdate"));
        assertEquals(new Date(date("2024-04-01").getTime() - 1000), model.getValue("enddate"));
        // The tax item lookup offers the items in force for the new period: both, for March 2024.
        assertEquals(List.of(liquor, beer), SaleTaxLedgerTest.ids("tpo_tcct_taxrateentry", view.f7("taxrate")));
        model.setValue("startdate", date("2023-05-01"));
        // May 2023 is before both items start. The item is cleared, an error is shown and the
        // lookup is left empty.
        assertNull(model.getValue("taxrate"));
        assertTrue(view.getMessages("error").contains("当前税期不存在有效的税目,请前往“基础设置>税务组织管理>纳税主体信息”中进行维护"));
        assertEquals(List.of(), SaleTaxLedgerTest.ids("tpo_tcct_taxrateentry", view.f7("taxrate")));
    }
}
