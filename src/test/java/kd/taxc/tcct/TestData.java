/*
 * Test helpers that wipe the in-memory store, sign in a user, and build and save records through
 * the platform's data service helpers. Records are built from field/value varargs pairs. taxOrg
 * must run before xfsItem or taxMain for the same org: both load the tax main it saved and index
 * its first rows. declaration writes one main record plus one detail record per cell.
 */
package kd.taxc.tcct;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds the stand-in host's store for the tests.
 */
public final class TestData {

    private TestData() {
    }

    /** Empties the store and signs in user 1 at the given org. */
    public static void reset(long orgId) {
        // Wipes every stored record first, so each test starts from an empty store. The org set
        // next becomes the request context's current org.
        MemoryStore.reset();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(orgId);
    }

    /** A new record of the entity with the given field/value pairs, not saved yet. */
    public static DynamicObject newRecord(String entity, Object... fieldValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        set(record, fieldValues);
        return record;
    }

    /** Saves a new record of the entity with the given field/value pairs and returns it. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        return save(newRecord(entity, fieldValues));
    }

    public static DynamicObject save(DynamicObject record) {
        // Saves through a one-element array and returns the same object. Callers then read its id
        // from it, as taxItem and declaration do.
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** Adds a row with the given field/value pairs to the entry of the record. */
    public static DynamicObject addRow(DynamicObject record, String entry, Object... fieldValues) {
        // addNew appends to the record's entry collection in memory. Callers save the parent
        // afterwards, as taxOrg does after its two rows.
        DynamicObject row = record.getDynamicObjectCollection(entry).addNew();
        set(row, fieldValues);
        return row;
    }

    /** A tax org with its tax main (tctb_tax_main) whose consumption-tax card is enabled. */
    public static long taxOrg(long orgId, String name) {
        // The org number is built from the id, so 100 gives ORG100. GenerateDeclarationTest
        // expects that inside the bill number.
        save("bos_org", "id", orgId, "name", name, "number", "ORG" + orgId);
        // Each call saves another taxation-system record numbered 001. The tax-org row below
        // points to this one by id.
        DynamicObject taxationSys = save("bd_taxationsys", "number", "001");
        DynamicObject taxMain = newRecord("tctb_tax_main", "orgid", orgId, "taxorg", orgId, "billstatus", "C",
                "status", "C", "enable", "1");
        // The consumption-tax card (type xfs, enabled) is the first category row. Tests that
        // change it later take get(0).
        addRow(taxMain, "categoryentryentity", "taxtype", "xfs", "enable", "1");
        // This is the only taxorgentry row. xfsItem later takes get(0) of this collection.
        addRow(taxMain, "taxorgentry", "entry_taxationsys", taxationSys.getLong("id"), "entry_status", "1");
        save(taxMain);
        return orgId;
    }

    /** Asserts a decimal value equal to the expected amount, whatever its scale. */
    public static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 307.5 and 307.50 match where BigDecimal.equals would not.
        // The actual value must be a BigDecimal, or the cast throws.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    public static Date date(String yyyyMMdd) {
        try {
            // SimpleDateFormat is lenient by default, so 2024-02-30 rolls over to 2024-03-01
            // instead of failing. Only text that does not fit the pattern reaches the catch. A new
            // formatter is built on each call.
            return new SimpleDateFormat("yyyy-MM-dd").parse(yyyyMMdd);
        } catch (ParseException e) {
            // Rethrown unchecked, so a malformed date fails the test at once.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Adds a consumption-tax item (xfsentity row: rate, period "aysb" or "ajsb", start date, open end)
     * to the org's tax main made by taxOrg, and keys that tax main as the ledger forms look it up
     * (taxationsys, a taxorgentry row with the org's id).
     */
    public static void xfsItem(long orgId, long taxRateId, String period, String startDate) {
        // Loading only the id field gives a partial record that serves just to find the primary
        // key. The [0] index throws when taxOrg was never run for the org.
        DynamicObject taxMain = BusinessDataServiceHelper.load("tctb_tax_main", "id",
                new QFilter[]{new QFilter("orgid.id", "=", orgId)})[0];
        // Reloaded in full by primary key, because the edits below touch entry rows and the save
        // writes the whole record.
        taxMain = BusinessDataServiceHelper.loadSingle(taxMain.getPkValue(), "tctb_tax_main");
        DynamicObject orgRow = taxMain.getDynamicObjectCollection("taxorgentry").get(0);
        // the module finds an org's tax main by its tax-org row, whose id is the org's (taxorgentry.id = org)
        orgRow.set("id", orgId);
        // Copies the taxation system from the tax-org row onto the header field.
        taxMain.set("taxationsys", orgRow.get("entry_taxationsys"));
        addRow(taxMain, "xfsentity", "xfstaxitemrate", taxRateId, "xfsperiod", period, "xfsstartdate", date(startDate));
        save(taxMain);
    }

    /**
     * A consumption-tax item (tpo_tcct_taxrateentry) named as its category (parent), in force since 2000,
     * with its taxable type ("1" amount and quantity, "2" quantity, "3" amount), unit kg, quota rate 0.5
     * and proportional rate 20%.
     */
    public static long taxItem(String category, String taxableType) {
        DynamicObject parent = save("tpo_tcct_taxrate", "name", category);
        // Rates are stored as text. DraftReportTest reads them back as 0.2000 and 0.50, and from
        // 1500 sold at 20% expects 300.
        return save("tpo_tcct_taxrateentry", "name", category, "number", category, "parent", parent.getLong("id"),
                "taxabletype", taxableType, "quotaunit", "kg", "quotataxrate", "0.5", "proportionaltaxrate", "20%",
                "startdate", date("2000-01-01"), "enable", "1").getLong("id");
    }

    /**
     * An approved liquor price record of the org, rate and material, with its minimum taxable price from the date on
     * (none for a null minimum).
     */
    public static DynamicObject liquorPrice(long orgId, long taxRateId, long materialId, String from, String minPrice) {
        DynamicObject price = newRecord("tcct_liquor_taxationprice", "taxorg", orgId, "taxrate", taxRateId,
                "status", "C", "enable", "1");
        addRow(price, "materialentity", "material", materialId, "startdate", date(from));
        if (minPrice != null) {
            // The minimum starts on the same date as the material row.
            addRow(price, "taxverifiedentry", "mintaxationamount", new BigDecimal(minPrice), "startexecutedate", date(from));
        }
        return save(price);
    }

    /** The org's tax main (tctb_tax_main) made by taxOrg, loaded whole to be changed and saved. */
    public static DynamicObject taxMain(long orgId) {
        // Same two-step load as in xfsItem: find the key, then load the whole record. It throws
        // when taxOrg was never run for the org.
        DynamicObject taxMain = BusinessDataServiceHelper.load("tctb_tax_main", "id",
                new QFilter[]{new QFilter("orgid.id", "=", orgId)})[0];
        return BusinessDataServiceHelper.loadSingle(taxMain.getPkValue(), "tctb_tax_main");
    }

    /**
     * A stored declaration (mainTable tpo_declare_main_tsc) or draft (tpo_declare_main_tsd) of the org,
     * template type and period, with its cells as number/value pairs ("tbl#field" or "tbl#n#field");
     * returns its id.
     */
    public static long declaration(String mainTable, long orgId, String templateType, String start, String end,
                                   String... cells) {
        // The bill number joins the template type and the start text; xfsjfj and 2024-03-01 give
        // SBB-xfsjfj-2024-03-01.
        long id = save(mainTable, "org", orgId, "templatetype", templateType, "skssqq", date(start),
                "skssqz", date(end), "billno", "SBB-" + templateType + "-" + start).getLong("id");
        // cells holds number/value pairs, so an odd count throws on cells[i + 1]. With no cells,
        // only the main record is stored.
        for (int i = 0; i < cells.length; i += 2) {
            // The detail entity name comes from the main one: tpo_declare_main_tsc becomes
            // tpo_declare_detail_tsc. Each detail row points back to the main record by entryid.
            save(mainTable.replace("_main_", "_detail_"), "entryid", id, "cellnumber", cells[i], "value", cells[i + 1]);
        }
        return id;
    }

    private static void set(DynamicObject record, Object... fieldValues) {
        // Even positions must be String field names, or the cast throws. Odd positions are their
        // values, and an odd count throws on the last index.
        for (int i = 0; i < fieldValues.length; i += 2) {
            record.set((String) fieldValues[i], fieldValues[i + 1]);
        }
    }
}
