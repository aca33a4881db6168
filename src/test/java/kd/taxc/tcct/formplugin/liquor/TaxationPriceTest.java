/*
 * Tests the liquor taxation price form end to end. The fixture seeds two tax orgs, one with the
 * first category row of its tax card disabled, plus a material. The price helper then opens a new
 * form with one material row per date pair. A save either stores the header with all its rows, or
 * is refused with a message and stores nothing. Reopening a stored price shows through isrefrenced
 * whether any price approval row points at it.
 */
package kd.taxc.tcct.formplugin.liquor;

import static kd.taxc.tcct.TestData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcct.TestData;

/** A2: the liquor taxation price form and its save checks. */
class TaxationPriceTest {

    static final long ORG = 100L;
    static final long NO_XFS_ORG = 300L;
    static final long MATERIAL = 500L;

    @BeforeEach
    void seed() {
        // Resets the test data keyed on ORG before every test; the final assert of the refusal
        // test, that no price exists at all, relies on starting from nothing.
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Tax org");
        TestData.taxOrg(NO_XFS_ORG, "Card off");
        // Takes the first tax card of NO_XFS_ORG and disables its first category row; the refusal
        // test expects any save for this org to fail with the consumption tax card message after
        // this change.
        DynamicObject card = BusinessDataServiceHelper.load("tctb_tax_main", "id,categoryentryentity",
                new QFilter[]{new QFilter("orgid", "=", NO_XFS_ORG)})[0];
        card.getDynamicObjectCollection("categoryentryentity").get(0).set("enable", "0");
        TestData.save(card);
        TestData.save("bd_material", "id", MATERIAL, "number", "M500", "name", "Liquor");
    }

    /** A new price of the org for the material, one row per pair of dates (null: open). */
    static FormView price(long org, String... dates) {
        FormView view = FormView.openForm("tcct_liquor_taxationprice", null, null);
        view.getModel().setValue("taxorg", org);
        view.getModel().setValue("name", "Price");
        // Dates must come in start/end pairs: price(ORG, a, b, c, null) gives two rows, the second
        // with no end; with an odd count the last dates[i + 1] would be out of bounds.
        for (int i = 0; i < dates.length; i += 2) {
            int row = view.getModel().createNewEntryRow("materialentity");
            view.getModel().setValue("material", MATERIAL, row);
            // A null string is passed through as null rather than going through date(), which
            // leaves that bound empty.
            view.getModel().setValue("startdate", dates[i] == null ? null : date(dates[i]), row);
            view.getModel().setValue("enddate", dates[i + 1] == null ? null : date(dates[i + 1]), row);
        }
        return view;
    }

    @Test
    void saveStoresThePriceAndOpeningShowsWhetherItIsReferenced() {
        FormView view = price(ORG, "2024-01-01", "2024-06-30", "2024-07-01", null);
        // An unsaved form has no isrefrenced value; it is filled in when a stored price is opened,
        // as the later asserts show.
        assertNull(view.getModel().getValue("isrefrenced"));
        OperationResult result = view.invokeOperation("save");
        assertTrue(result.isSuccess(), result.getMessage());
        Object pk = view.getModel().getDataEntity().getPkValue();
        // Both rows are stored because the first period ends the day before the second starts, so
        // they do not overlap.
        assertEquals(2, BusinessDataServiceHelper.loadSingle(pk, "tcct_liquor_taxationprice")
                .getDynamicObjectCollection("materialentity").size());
        assertEquals(false, FormView.openForm("tcct_liquor_taxationprice", pk, null).getModel().getValue("isrefrenced"));

        // A single approval row whose taxationprice points at the stored pk is enough for a fresh
        // open to report true.
        DynamicObject approval = TestData.newRecord("tcct_liquorpriceapproval", "org", ORG);
        TestData.addRow(approval, "entryentity", "taxationprice", pk);
        TestData.save(approval);
        assertEquals(true, FormView.openForm("tcct_liquor_taxationprice", pk, null).getModel().getValue("isrefrenced"));
    }

    @Test
    void saveRefusesAnOrgWithoutConsumptionTaxAndOverlappingRowsOfAMaterial() {
        OperationResult noXfs = price(NO_XFS_ORG, "2024-01-01", null).invokeOperation("save");
        assertFalse(noXfs.isSuccess());
        assertTrue(noXfs.getMessage().contains("消费税税种卡片已启用"), noXfs.getMessage());

        // the bounds are inclusive; an empty end runs on for ever
        OperationResult touching = price(ORG, "2024-07-01", null, "2024-01-01", "2024-07-01").invokeOperation("save");
        // The rows share one day, the end of the second row equal to the start of the first, and
        // that alone is refused; the message names rows 1 and 2 in entry order, although row 2 is
        // the earlier period.
        assertFalse(touching.isSuccess());
        assertTrue(touching.getMessage().contains("（第1行和第2行）"), touching.getMessage());
        // Neither refused save left a price behind, not even the one with valid dates for its org.
        assertEquals(0, BusinessDataServiceHelper.load("tcct_liquor_taxationprice", "id", null).length);
    }
}
