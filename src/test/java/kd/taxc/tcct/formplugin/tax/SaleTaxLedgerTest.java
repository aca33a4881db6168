/*
 * Tests the general sale tax ledger tcct_sale_tax_ledger: the auto-collect dialog
 * tcct_sale_tax_autocollect, which turns tdm_sale records into ledger rows, and the ledger bill's
 * defaults, cascades, pickers and save-time period check. seed gives ORG base currency 900 and
 * creates three tax items: liquor of type 1, cigarette of type 3 and beer of type 2. Only liquor
 * is registered, as a monthly item from 2024-01-01, and a liquor price record gives MATERIAL a
 * minimum taxable price of 100. For liquor the taxable price is the greater of the untaxed price
 * and that minimum, and the amount is quantity times the taxable price, so 3 at 80 gives 300. ids
 * turns a picker's filters into record ids and is also used by DeemedSaleBookTest.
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
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcct.TestData;

/** E1, E2: the sale tax ledger's auto collect and its bill. */
class SaleTaxLedgerTest {

    static final long ORG = 100L;
    static final long ZERO_ORG = 200L;
    static final long MATERIAL = 500L;
    static final long UNPRICED = 501L;
    /**
     * Ids of the three tax items, assigned anew by seed before each test.
     */
    long liquor;
    long cigarette;
    long beer;

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Org");
        save("bd_currency", "id", 900L, "number", "CNY");
        // The base currency 900 becomes the new bill's default currency.
        save("bos_org", "id", ORG, "basecurrency", 900L);
        liquor = TestData.taxItem("白酒", "1");
        cigarette = TestData.taxItem("卷烟", "3");
        beer = TestData.taxItem("啤酒", "2");
        TestData.xfsItem(ORG, liquor, "aysb", "2024-01-01");
        save("bd_material", "id", MATERIAL, "number", "M500", "name", "Liquor", "modelnum", "500ml");
        save("bd_material", "id", UNPRICED, "number", "M501", "name", "Other");
        TestData.liquorPrice(ORG, liquor, MATERIAL, "2024-01-01", "100");
    }

    /**
     * Always books the sale under ORG; the untaxed amount is quantity times price.
     */
    static void sale(long material, String day, String qty, String price) {
        BigDecimal quantity = new BigDecimal(qty);
        BigDecimal untaxPrice = new BigDecimal(price);
        save("tdm_sale", "taxorg", ORG, "org", ORG, "materiel", material, "quantity", quantity,
                "untaxprice", untaxPrice, "untaxamount", quantity.multiply(untaxPrice), "bizdate", date(day));
    }

    /**
     * The collection date fills the dialog's rows, so set it before reading them.
     */
    static FormView autoCollect(ListView list, String collectionDate) {
        list.invokeOperation("autocollect");
        FormView dialog = list.getLastShownForm();
        assertEquals("tcct_sale_tax_autocollect", dialog.getEntityId());
        dialog.getModel().setValue("collectiondate", date(collectionDate));
        return dialog;
    }

    @Test
    void autoCollectCopiesPricedSalesOfLastMonthIntoTheLedgerList() {
        // a later price record whose material period starts after February gives no minimum
        DynamicObject later = TestData.liquorPrice(ORG, liquor, MATERIAL, "2024-03-01", null);
        // The record's verified row has a minimum of 150 from 2024-01-01, but the record itself
        // starts in March, so February sales still use 100.
        TestData.addRow(later, "taxverifiedentry", "mintaxationamount", new BigDecimal("150"), "startexecutedate", date("2024-01-01"));
        save(later);
        sale(MATERIAL, "2024-02-10", "3", "80");
        sale(MATERIAL, "2024-02-20", "2", "120");
        sale(UNPRICED, "2024-02-15", "1", "50");
        // The March sale lies outside February, and the UNPRICED sale has no price record, so
        // neither becomes a ledger.
        sale(MATERIAL, "2024-03-02", "1", "80");
        ListView list = ListView.openList("tcct_sale_tax_ledger", null);
        FormView dialog = autoCollect(list, "2024-03-10");
        DynamicObjectCollection rows = dialog.getModel().getEntryEntity("entryentity");
        // There is one dialog row per tax item and period, not per sale.
        assertEquals(1, rows.size());
        assertEquals(date("2024-02-01"), rows.get(0).getDate("startdate"));
        assertEquals(date("2024-02-29"), rows.get(0).getDate("enddate"));
        assertEquals(liquor, rows.get(0).getLong("taxrate.id"));
        assertEquals("一般计税", rows.get(0).getString("levyway"));

        dialog.invokeOperation("save");
        assertTrue(dialog.isClosed());
        // The success message appears twice, along with two ledgers.
        assertEquals(List.of("生成一般销售计税金额台账成功。", "生成一般销售计税金额台账成功。"), list.getMessages("success"));
        List<DynamicObject> ledgers = list.getRows().stream()
                .sorted((a, b) -> a.getDate("bizdate").compareTo(b.getDate("bizdate"))).collect(Collectors.toList());
        // The ledgers are sorted by bizdate, so the sale of 3 at 80 comes first and the sale of 2
        // at 120 second.
        assertEquals(2, ledgers.size());
        DynamicObject low = ledgers.get(0);
        assertEquals("2024-02-01~2024-02-29", low.getString("startperiodstr"));
        assertEquals(ORG, low.getLong("org.id"));
        assertEquals(MATERIAL, low.getLong("material.id"));
        assertEquals(liquor, low.getLong("taxrate.id"));
        assertAmount("3", low.get("saleqty"));
        assertAmount("80", low.get("nottaxprice"));
        // the minimum taxable price stands in for a lower untaxed price
        assertAmount("100", low.get("minprice"));
        assertAmount("100", low.get("taxprice"));
        // 3 x 100 = 300.
        assertAmount("300", low.get("taxamount"));
        assertEquals("kg", low.getString("legalunit"));
        // 120 is above the minimum and stands: 2 x 120 = 240.
        assertAmount("120", ledgers.get(1).get("taxprice"));
        assertAmount("240", ledgers.get(1).get("taxamount"));
    }

    @Test
    void aSaleWithoutAMinimumKeepsItsOwnPrice() {
        // A price record without a minimum is enough for UNPRICED to be collected.
        TestData.liquorPrice(ORG, liquor, UNPRICED, "2024-01-01", null);
        sale(MATERIAL, "2024-02-10", "3", "80");
        sale(UNPRICED, "2024-02-11", "4", "90");
        ListView list = ListView.openList("tcct_sale_tax_ledger", null);
        autoCollect(list, "2024-03-10").invokeOperation("save");
        DynamicObject other = list.getRows().stream().filter(r -> r.getLong("material.id") == UNPRICED)
                .findFirst().get();
        // With no minimum, the sale's own 90 is the taxable price: 4 x 90 = 360.
        assertAmount("0", other.get("minprice"));
        assertAmount("90", other.get("taxprice"));
        assertAmount("360", other.get("taxamount"));
    }

    @Test
    void collectRowsFollowTheTaxCardPeriodsAndZeroDeclaration() {
        // Cigarette is quarterly from January and beer is monthly from June.
        TestData.xfsItem(ORG, cigarette, "ajsb", "2024-01-01");
        TestData.xfsItem(ORG, beer, "aysb", "2024-06-01");
        ListView list = ListView.openList("tcct_sale_tax_ledger", null);
        FormView dialog = autoCollect(list, "2024-04-15");
        DynamicObjectCollection rows = dialog.getModel().getEntryEntity("entryentity");
        // a monthly item gives last month, a quarterly one last quarter; beer starts later
        assertEquals(2, rows.size());
        assertEquals(date("2024-03-01"), rows.get(0).getDate("startdate"));
        assertEquals(date("2024-01-01"), rows.get(1).getDate("startdate"));
        assertEquals(date("2024-03-31"), rows.get(1).getDate("enddate"));
        assertEquals("ajsb", rows.get(1).getString("payperiod"));
        // outside the first month of a quarter the quarterly item gives no row
        dialog.getModel().setValue("collectiondate", date("2024-05-15"));
        assertEquals(1, dialog.getModel().getEntryEntity("entryentity").size());

        TestData.taxOrg(ZERO_ORG, "Zero org");
        save("bos_app_parameter", "appid", "0WN4LZ29HLGY", "org", ZERO_ORG, "zerodeclare", true);
        dialog.getModel().setValue("org", ZERO_ORG);
        // The error names the org and comes with an empty row list.
        assertTrue(dialog.getMessages("error").contains("“Zero org”组织的消费税为零申报，不生成下方数据行。"),
                dialog.getMessages().toString());
        assertEquals(0, dialog.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void newLedgerStopsAtTheLicenceAndCascadesPricesForLiquor() {
        FormView view = FormView.openForm("tcct_sale_tax_ledger", null, null);
        IDataModel model = view.getModel();
        // A new bill defaults to ORG, to its base currency and to liquor, the only item
        // registered.
        assertEquals(ORG, ((DynamicObject) model.getValue("org")).getLong("id"));
        assertEquals(900L, ((DynamicObject) model.getValue("currency")).getLong("id"));
        assertEquals(liquor, ((DynamicObject) model.getValue("taxrate")).getLong("id"));
        // the licence refuses, so the period defaults are not set
        assertFalse(view.getMessages("tip").isEmpty());
        assertNull(model.getValue("startdate"));

        model.setValue("bizdate", date("2024-02-10"));
        model.setValue("saleqty", new BigDecimal("3"));
        model.setValue("nottaxprice", new BigDecimal("80"));
        // The material is set last. It fills the name and model from bd_material and the minimum
        // from the price record; the untaxed amount is 3 x 80 = 240.
        model.setValue("material", MATERIAL);
        assertEquals("Liquor", model.getValue("materialname"));
        assertEquals("500ml", model.getValue("model"));
        assertAmount("240", model.getValue("nottaxamount"));
        assertAmount("100", model.getValue("minprice"));
        assertAmount("100", model.getValue("taxprice"));
        assertAmount("300", model.getValue("taxamount"));
        assertEquals(Boolean.TRUE, view.getVisible("minprice"));
        // For liquor the minimum is shown but locked, because it comes from the price record.
        assertEquals(Boolean.FALSE, view.getEnabled("minprice"));
        // 120 beats the minimum: 3 x 120 = 360.
        model.setValue("nottaxprice", new BigDecimal("120"));
        assertAmount("120", model.getValue("taxprice"));
        assertAmount("360", model.getValue("taxamount"));
        // before the price record starts there is no minimum
        model.setValue("bizdate", date("2023-12-31"));
        // 2023-12-31 is before the record's 2024-01-01 start, so the minimum drops to 0.
        assertAmount("0", model.getValue("minprice"));
    }

    @Test
    void otherCascadesOfTheLedgerBill() {
        FormView view = FormView.openForm("tcct_sale_tax_ledger", null, null);
        IDataModel model = view.getModel();
        // cigarettes: the minimum price is typed in
        model.setValue("taxrate", cigarette);
        // For cigarettes the minimum can be edited and the legal unit is hidden; 50 beats 40, so 2
        // x 50 = 100.
        assertEquals(Boolean.TRUE, view.getEnabled("minprice"));
        assertEquals(Boolean.FALSE, view.getVisible("legalunit"));
        model.setValue("saleqty", new BigDecimal("2"));
        model.setValue("nottaxprice", new BigDecimal("40"));
        model.setValue("minprice", new BigDecimal("50"));
        assertAmount("50", model.getValue("taxprice"));
        assertAmount("100", model.getValue("taxamount"));
        // other items: the untaxed price and amount
        model.setValue("taxrate", beer);
        // For beer the minimum and the amount are hidden and the legal unit is shown; the price
        // falls back to the untaxed 40, giving 2 x 40 = 80.
        assertEquals(Boolean.FALSE, view.getVisible("minprice"));
        assertEquals(Boolean.TRUE, view.getVisible("legalunit"));
        assertEquals(Boolean.FALSE, view.getVisible("taxamount"));
        assertAmount("40", model.getValue("taxprice"));
        assertAmount("80", model.getValue("taxamount"));
        model.setValue("scale", new BigDecimal("0.5"));
        // The legal quantity is the sale quantity times the scale: 2 x 0.5 = 1.
        assertAmount("1", model.getValue("legalqty"));
        save("bd_customer", "id", 600L, "name", "Buyer");
        model.setValue("customer", 600L);
        assertEquals("Buyer", model.getValue("customername"));

        // a start date gives the whole month; the tip when the item does not cover it
        model.setValue("taxrate", liquor);
        // A start date inside a month snaps to the 1st, and the end date is set to one second
        // before the next month, 2024-03-31 23:59:59.
        model.setValue("startdate", date("2024-03-05"));
        assertEquals(date("2024-03-01"), model.getValue("startdate"));
        assertEquals(new java.util.Date(date("2024-04-01").getTime() - 1000), model.getValue("enddate"));
        assertTrue(view.getMessages("error").stream().noneMatch(m -> m.startsWith("当前税期不存在有效的税目")));
        // May 2023 is before liquor's registration starts, so the error names the item.
        model.setValue("startdate", date("2023-05-01"));
        assertTrue(view.getMessages("error").contains("当前税期不存在有效的税目：“白酒”,请前往“基础设置>税务组织管理>纳税主体信息”中进行维护"),
                view.getMessages().toString());
    }

    @Test
    void pickersAndTheWholeMonthTip() {
        FormView view = FormView.openForm("tcct_sale_tax_ledger", null, null);
        view.getModel().setValue("bizdate", date("2024-02-10"));
        save("tcct_taxdeduction", "id", 700L, "status", "C", "startdate", date("2024-01-01"));
        save("tcct_taxdeduction", "id", 701L, "status", "C", "startdate", date("2024-01-01"), "enddate", date("2024-01-31"));
        save("tcct_taxdeduction", "id", 702L, "status", "A", "startdate", date("2024-01-01"));
        // Of the three deductions, only 700 passes: 701 ends before the bill date and 702 has
        // status A.
        assertEquals(List.of(700L), ids("tcct_taxdeduction", view.f7("taxdeduction")));
        TestData.xfsItem(ORG, beer, "aysb", "2024-06-01");
        // Beer starts in June, after the February bill date, so only liquor is offered.
        assertEquals(List.of(liquor), ids("tpo_tcct_taxrateentry", view.f7("taxrate")));
        assertEquals(List.of(ORG), ids("bos_org", view.f7("org")));

        // A period running from the 5th to the month's end is neither a whole month nor a whole
        // quarter, so saving from the toolbar raises the tip.
        DynamicObject odd = save("tcct_sale_tax_ledger", "org", ORG, "taxrate", liquor,
                "startdate", date("2024-03-05"), "enddate", date("2024-03-31"));
        FormView stored = FormView.openForm("tcct_sale_tax_ledger", odd.getPkValue(), null);
        stored.clickItem("tbmain", "bar_save", null);
        assertEquals(List.of("税款所属期需为自然月或自然季。"), stored.getMessages("tip").stream()
                .filter(m -> m.startsWith("税款所属期")).collect(Collectors.toList()));
        DynamicObject whole = save("tcct_sale_tax_ledger", "org", ORG, "taxrate", liquor,
                "startdate", date("2024-03-01"), "enddate", date("2024-03-31"));
        FormView month = FormView.openForm("tcct_sale_tax_ledger", whole.getPkValue(), null);
        month.clickItem("tbmain", "bar_save", null);
        assertTrue(month.getMessages("tip").stream().noneMatch(m -> m.startsWith("税款所属期")));
    }

    /** The ids of the entity's records that pass the picker's filters. */
    static List<Long> ids(String entity, ListShowParameter picker) {
        // All of the picker's filters are applied to a query of the entity. The ids are sorted so
        // the comparison with List.of does not depend on query order.
        QFilter[] filters = picker.getListFilterParameter().allFilters().toArray(new QFilter[0]);
        return QueryServiceHelper.query(entity, "id", filters).stream().map(row -> row.getLong("id"))
                .sorted().collect(Collectors.toList());
    }
}
