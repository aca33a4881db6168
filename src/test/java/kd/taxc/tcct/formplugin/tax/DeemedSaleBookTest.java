/*
 * Tests the deemed-sale book tcct_deemed_sale_book in three ways: the list's auto-collect dialog,
 * SaleBookAutoCollectEngine run directly, and the cascading fields of the book bill. seed builds
 * ORG with a liquor tax item of taxable type 3 that is declared monthly from 2024-01-01. It also
 * adds a priced material MATERIAL, an unpriced one UNPRICED, a liquor price record for MATERIAL,
 * and a profit-rate base of 0.1 whose rows name only ORG and MATERIAL. The inputs the collection
 * reads are tdm_retrieval records, and retrieval writes them. The expected amounts are traced from
 * quantity, price, the profit rate, the proportional rate 0.2 and the fixed rate 0.5.
 */
package kd.taxc.tcct.formplugin.tax;

import static kd.taxc.tcct.TestData.addRow;
import static kd.taxc.tcct.TestData.assertAmount;
import static kd.taxc.tcct.TestData.date;
import static kd.taxc.tcct.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tcct.TestData;
import kd.taxc.tcct.business.liquor.SaleBookAutoCollectEngine;

/** E4, E5: the deemed-sale book's auto collect, its engine and its bill. */
class DeemedSaleBookTest {

    static final long ORG = 100L;
    static final long OTHER_ORG = 300L;
    static final long MATERIAL = 500L;
    static final long UNPRICED = 501L;
    /**
     * Id of the type-3 liquor item made in seed.
     */
    long liquor;

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Org");
        liquor = TestData.taxItem("白酒", "3");
        TestData.xfsItem(ORG, liquor, "aysb", "2024-01-01");
        save("bd_material", "id", MATERIAL, "number", "M500", "name", "Liquor");
        save("bd_material", "id", UNPRICED, "number", "M501", "name", "Other");
        TestData.liquorPrice(ORG, liquor, MATERIAL, "2024-01-01", "100");
        // The base is enabled, and its rows tie the profit rate to ORG from 2024-01-01 and to
        // MATERIAL; other orgs and materials get no profit rate from it.
        DynamicObject base = TestData.newRecord("tcct_sale_taxrate_base", "profitrate", new BigDecimal("0.1"), "enable", "1");
        addRow(base, "org_entity", "org", ORG, "o_periodstart", date("2024-01-01"));
        addRow(base, "me_entry", "materieid", MATERIAL);
        save(base);
    }

    /**
     * Saves one retrieval with the same org as tax org and org, a fixed unit 800 and retrieval
     * type person. The untaxed amount is quantity times price, so "10" and "50" give 500.
     * storageType decides whether auto collect counts the retrieval: in the first test a produce
     * retrieval is counted and a buy one is not.
     */
    static void retrieval(long org, long material, String day, String qty, String price, String storageType) {
        BigDecimal quantity = new BigDecimal(qty);
        BigDecimal untaxPrice = new BigDecimal(price);
        save("tdm_retrieval", "taxorg", org, "org", org, "materiel", material, "unitid", 800L, "quantity", quantity,
                "untaxprice", untaxPrice, "untaxamount", quantity.multiply(untaxPrice), "bizdate", date(day),
                "storagetype", storageType, "retrievaltype", "person");
    }

    /**
     * The autocollect operation must open the tcct_sale_book_account dialog. Setting the
     * collection date is what fills the dialog's rows, so callers read the rows only after this.
     */
    static FormView autoCollect(ListView list, String collectionDate) {
        list.invokeOperation("autocollect");
        FormView dialog = list.getLastShownForm();
        assertEquals("tcct_sale_book_account", dialog.getEntityId());
        dialog.getModel().setValue("collectiondate", date(collectionDate));
        return dialog;
    }

    @Test
    void autoCollectCopiesPricedRetrievalsIntoTheBookList() {
        // Only the first retrieval is both produce and of a priced material.
        retrieval(ORG, MATERIAL, "2024-02-10", "10", "50", "produce");
        retrieval(ORG, MATERIAL, "2024-02-11", "1", "50", "buy");
        retrieval(ORG, UNPRICED, "2024-02-12", "1", "50", "produce");
        ListView list = ListView.openList("tcct_deemed_sale_book", null);
        FormView dialog = autoCollect(list, "2024-03-10");
        DynamicObjectCollection rows = dialog.getModel().getEntryEntity("entryentity");
        // Rows are built per tax item and period, not per retrieval. The monthly item and a
        // collection date of 2024-03-10 give February.
        assertEquals(1, rows.size());
        assertEquals("aysb", rows.get(0).getString("payperiod"));
        assertEquals(date("2024-02-01"), rows.get(0).getDate("startdate"));
        assertEquals(liquor, rows.get(0).getLong("taxrate.id"));

        dialog.invokeOperation("save");
        assertTrue(dialog.isClosed());
        // A successful save closes the dialog and adds one book to the list.
        assertEquals(List.of("生成视同销售计税金额台账成功。"), list.getMessages("success"));
        assertEquals(1, list.getRows().size());
        DynamicObject book = list.getRows().get(0);
        // startperiodstr joins the period's start and end dates with "~".
        assertEquals("2024-02-01~2024-02-29", book.getString("startperiodstr"));
        assertEquals(ORG, book.getLong("useorg.id"));
        assertEquals(MATERIAL, book.getLong("materieid.id"));
        // The quantity is 10 and not 11, because the buy retrieval is left out.
        assertAmount("10", book.get("useqty"));
        assertAmount("0.1", book.get("profitrate"));
        assertEquals("3", book.getString("taxtype"));
        // taxable type 3 divides by its proportional rate only: 10 x 50 x (1 + 0.1) / (1 - 0.2)
        assertAmount("687.5", book.get("taxamount"));
        // The tax price is the tax amount over the quantity: 687.5 / 10 = 68.75.
        assertAmount("68.75", book.get("taxprice"));
    }

    @Test
    void autoCollectOfTypeOneAddsTheFixedRateAndDividesByTheProportionalRate() {
        // Taxable type 1 brings in the fixed rate, which is applied per unit of quantity.
        long both = TestData.taxItem("白酒", "1");
        TestData.taxOrg(OTHER_ORG, "Other org");
        TestData.xfsItem(OTHER_ORG, both, "aysb", "2024-01-01");
        TestData.liquorPrice(OTHER_ORG, both, MATERIAL, "2024-01-01", "100");
        retrieval(OTHER_ORG, MATERIAL, "2024-02-10", "10", "50", "produce");
        ListView list = ListView.openList("tcct_deemed_sale_book", null);
        FormView dialog = autoCollect(list, "2024-03-10");
        // Changing the dialog's org rebuilds the rows for OTHER_ORG.
        dialog.getModel().setValue("org", OTHER_ORG);
        dialog.invokeOperation("save");
        DynamicObject book = list.getRows().get(0);
        // The formula below has no profit factor, matching the profit-rate base, whose org row
        // names only ORG.
        assertEquals("kg", book.getString("legalunit"));
        // (10 x 50 + 10 x 0.5) / (1 - 0.2)
        assertAmount("631.25", book.get("taxamount"));
    }

    @Test
    void collectRowsQuartersZeroDeclarationAndUnapprovedOrgs() {
        long beer = TestData.taxItem("啤酒", "2");
        TestData.taxOrg(OTHER_ORG, "Quarter org");
        // Beer is declared quarterly from 2024-01-01 and has taxable type 2.
        TestData.xfsItem(OTHER_ORG, beer, "ajsb", "2024-01-01");
        TestData.liquorPrice(OTHER_ORG, beer, MATERIAL, "2024-01-01", "100");
        retrieval(OTHER_ORG, MATERIAL, "2024-02-10", "10", "50", "produce");
        ListView list = ListView.openList("tcct_deemed_sale_book", null);
        // A collection date of 2024-04-10 falls in the first month of a quarter, so the row covers
        // the whole of Q1.
        FormView dialog = autoCollect(list, "2024-04-10");
        dialog.getModel().setValue("org", OTHER_ORG);
        DynamicObject row = dialog.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(date("2024-01-01"), row.getDate("startdate"));
        assertEquals(date("2024-03-31"), row.getDate("enddate"));
        assertEquals("ajsb", row.getString("payperiod"));
        dialog.invokeOperation("save");
        // taxable type 2 computes no amount
        DynamicObject book = list.getRows().get(0);
        // For type 2 both the amount and the price stay zero.
        assertAmount("0", book.get("taxamount"));
        assertAmount("0", book.get("taxprice"));
        assertEquals("kg", book.getString("legalunit"));

        dialog = autoCollect(list, "2024-03-10");
        // The zero-declaration parameter is saved after the dialog opens. Setting the date again
        // re-reads it, which brings up the error and leaves the dialog with no rows.
        save("bos_app_parameter", "appid", "0WN4LZ29HLGY", "org", ORG, "zerodeclare", true);
        dialog.getModel().setValue("collectiondate", date("2024-03-11"));
        assertTrue(dialog.getMessages("error").contains("“组织：Org”的消费税为零申报，不生成下方数据行。"));
        assertEquals(0, dialog.getModel().getEntryEntity("entryentity").size());

        // Org 400 is a plain org with no tax-org setup.
        save("bos_org", "id", 400L, "name", "Plain", "number", "ORG400");
        // the org picker offers the permitted tax orgs
        assertEquals(List.of(ORG, OTHER_ORG), SaleTaxLedgerTest.ids("bos_org", dialog.f7("org")));
        // Org 400 is set even though the picker does not offer it; the save is then refused and
        // the dialog stays open.
        dialog.getModel().setValue("org", 400L);
        dialog.invokeOperation("save");
        assertTrue(dialog.getMessages("error").contains("当前税务组织未审核或不可用，无法执行当前操作。"));
        assertFalse(dialog.isClosed());
    }

    static Map<Long, DynamicObject> booksByMaterial() {
        // Only ORG's books are read. Collectors.toMap throws on a duplicate material id, so two
        // books for one material would fail the test.
        DynamicObject[] books = BusinessDataServiceHelper.load("tcct_deemed_sale_book",
                "id,materieid,useqty,price,amount,taxperiodstart,useorg,billhead_lk",
                new QFilter[]{new QFilter("useorg.id", "=", ORG)});
        return java.util.Arrays.stream(books).collect(Collectors.toMap(b -> b.getLong("materieid.id"), Function.identity()));
    }

    @Test
    void engineBuildsOneBookRowPerMaterialAndUpdatesItOnARerun() {
        retrieval(ORG, MATERIAL, "2024-02-10", "3", "50", "produce");
        retrieval(ORG, MATERIAL, "2024-02-20", "5", "60", "produce");
        retrieval(ORG, UNPRICED, "2024-02-15", "2", "40", "produce");
        // Unlike the dialog, the engine also builds a book for UNPRICED.
        SaleBookAutoCollectEngine.execute(new EngineModel(String.valueOf(ORG), "2024-02-01", "2024-02-29"));
        Map<Long, DynamicObject> books = booksByMaterial();
        assertEquals(2, books.size());
        DynamicObject liquorBook = books.get(MATERIAL);
        assertNotEquals(liquorBook.getPkValue(), books.get(UNPRICED).getPkValue());
        // The quantity is 3 + 5 = 8 and the amount is 3 x 50 + 5 x 60 = 450; each retrieval adds
        // one link row in billhead_lk.
        assertAmount("8", liquorBook.get("useqty"));
        assertAmount("110", liquorBook.get("price"));
        assertAmount("450", liquorBook.get("amount"));
        assertEquals(date("2024-02-01"), liquorBook.getDate("taxperiodstart"));
        assertEquals(2, liquorBook.getDynamicObjectCollection("billhead_lk").size());

        long third = 502L;
        save("bd_material", "id", third, "number", "M502", "name", "Third");
        retrieval(ORG, MATERIAL, "2024-02-25", "1", "50", "produce");
        retrieval(ORG, third, "2024-02-25", "4", "10", "produce");
        // The rerun updates MATERIAL's book in place and does not add a second one. Its quantity,
        // 9, covers all three MATERIAL retrievals, and the new material gets a book of its own.
        SaleBookAutoCollectEngine.execute(new EngineModel(String.valueOf(ORG), "2024-02-01", "2024-02-29"));
        Map<Long, DynamicObject> again = booksByMaterial();
        assertEquals(3, again.size());
        assertEquals(liquorBook.getPkValue(), again.get(MATERIAL).getPkValue());
        assertAmount("9", again.get(MATERIAL).get("useqty"));
        assertAmount("4", again.get(third).get("useqty"));
    }

    /** A new book bill in tax-price mode for the material over February 2024. */
    static FormView newBook() {
        // Passing a null pk opens a new bill. Setting the material and the period triggers the tax
        // rate and profit rate lookups that the next test checks.
        FormView view = FormView.openForm("tcct_deemed_sale_book", null, null);
        IDataModel model = view.getModel();
        model.setValue("pricemethod", "taxprice");
        model.setValue("materieid", MATERIAL);
        model.setValue("taxperiodstart", date("2024-02-01"));
        model.setValue("taxperiodend", date("2024-02-29"));
        return view;
    }

    @Test
    void bookBillLooksUpTheProfitRateAndComputesTheTaxAmount() {
        FormView view = newBook();
        IDataModel model = view.getModel();
        // The tax item, its type, its legal unit and its proportional rate are found from the
        // org's registered item, and the profit rate comes from the base.
        assertEquals(liquor, ((DynamicObject) model.getValue("taxrate")).getLong("id"));
        assertEquals("3", model.getValue("taxtype"));
        assertEquals("kg", model.getValue("legalunit"));
        assertAmount("0.2", model.getValue("flatrate"));
        assertAmount("0.1", model.getValue("profitrate"));
        assertEquals(Boolean.TRUE, view.getVisible("profitrate"));
        assertEquals(Boolean.TRUE, view.getVisible("taxtype"));
        model.setValue("price", new BigDecimal("50"));
        model.setValue("useqty", new BigDecimal("10"));
        // 10 x 50 x (1 + 0.1) / (1 - 0.2)
        assertAmount("687.5", model.getValue("taxamount"));
        assertAmount("68.75", model.getValue("taxprice"));
        // Typing a tax amount works backwards to the price: 700 / 10 = 70.
        model.setValue("taxamount", new BigDecimal("700"));
        assertAmount("70", model.getValue("taxprice"));
    }

    @Test
    void bookBillTakesAClearedRateAndAQuotaOnlyRate() {
        FormView view = newBook();
        IDataModel model = view.getModel();
        // The tax type and the item are cleared first, so the quota-only item that follows sets
        // them from scratch.
        model.setValue("taxtype", "");
        model.setValue("taxrate", null);
        long quota = save("tpo_tcct_taxrateentry", "name", "啤酒", "taxabletype", "2", "quotaunit", "kg",
                "quotataxrate", "0.5", "startdate", date("2000-01-01"), "enable", "1").getLong("id");
        // An item with only a quota rate sets type 2 and leaves the proportional rate empty.
        model.setValue("taxrate", quota);
        assertEquals("2", model.getValue("taxtype"));
        assertNull(model.getValue("flatrate"));
    }

    @Test
    void storedBookBillKeepsItsPriceMethodAndTaxType() {
        DynamicObject stored = save("tcct_deemed_sale_book", "org", ORG, "materieid", MATERIAL, "pricemethod", "taxprice",
                "taxtype", "3", "flatrate", new BigDecimal("0.2"), "fixedrate", new BigDecimal("0.5"),
                "profitrate", new BigDecimal("0.1"), "price", new BigDecimal("50"));
        // A stored bill keeps its stored rates; only the amount is recomputed when the quantity
        // changes.
        IDataModel model = FormView.openForm("tcct_deemed_sale_book", stored.getPkValue(), null).getModel();
        model.setValue("useqty", new BigDecimal("10"));
        // type 3 leaves the fixed rate out: 10 x 50 x 1.1 / 0.8
        assertAmount("687.5", model.getValue("taxamount"));
        // Visibility follows the price method stored with the bill: after saving product mode,
        // reopening the bill hides the profit rate.
        stored.set("pricemethod", "product");
        save(stored);
        assertEquals(Boolean.FALSE, FormView.openForm("tcct_deemed_sale_book", stored.getPkValue(), null).getVisible("profitrate"));
    }

    @Test
    void bookBillShowsFieldsByTaxTypeAndPriceMethod() {
        FormView view = newBook();
        IDataModel model = view.getModel();
        model.setValue("price", new BigDecimal("50"));
        model.setValue("useqty", new BigDecimal("10"));
        // Type 1 shows both rates and makes the coefficient mandatory.
        model.setValue("taxtype", "1");
        assertEquals(Boolean.TRUE, view.getVisible("flatrate"));
        assertEquals(Boolean.TRUE, view.getVisible("fixedrate"));
        assertTrue(((FieldEdit) view.getControl("coefficient")).isMustInput());
        model.setValue("fixedrate", new BigDecimal("1"));
        // (10 x 50 x 1.1 + 10 x 1) / 0.8
        assertAmount("700", model.getValue("taxamount"));
        // Type 2 hides the proportional rate and the tax amount and drops the amount's must-input
        // rule. A later profit rate change leaves the amount at 0.
        model.setValue("taxtype", "2");
        assertEquals(Boolean.FALSE, view.getVisible("flatrate"));
        assertEquals(Boolean.FALSE, view.getVisible("taxamount"));
        assertFalse(((FieldEdit) view.getControl("taxamount")).isMustInput());
        model.setValue("profitrate", new BigDecimal("0.2"));
        assertAmount("0", model.getValue("taxamount"));
        // Type 4 hides the fixed rate and shows the tax price.
        model.setValue("taxtype", "4");
        assertEquals(Boolean.FALSE, view.getVisible("fixedrate"));
        assertEquals(Boolean.TRUE, view.getVisible("taxprice"));

        // product mode takes price and amount from the newest sale tax ledger of the org and material
        save("tcct_sale_tax_ledger", "org", ORG, "material", MATERIAL, "enddate", date("2024-01-31"),
                "taxprice", new BigDecimal("90"), "taxamount", new BigDecimal("900"));
        save("tcct_sale_tax_ledger", "org", ORG, "material", MATERIAL, "enddate", date("2024-02-29"),
                "taxprice", new BigDecimal("95"), "taxamount", new BigDecimal("950"));
        // Product mode hides the profit rate and makes it optional.
        model.setValue("pricemethod", "product");
        assertEquals(Boolean.FALSE, view.getVisible("profitrate"));
        assertFalse(((FieldEdit) view.getControl("profitrate")).isMustInput());
        // The period now ends 2024-03-31, so the ledger ending 2024-02-29 is the newest one and
        // its 95 and 950 are copied over instead of being computed from the quantity.
        model.setValue("taxperiodend", date("2024-03-31"));
        assertAmount("95", model.getValue("taxprice"));
        assertAmount("950", model.getValue("taxamount"));
        // another bill keeps its own mode
        assertEquals(Boolean.TRUE, FormView.openForm("tcct_deemed_sale_book", null, null).getVisible("profitrate"));
    }
}
