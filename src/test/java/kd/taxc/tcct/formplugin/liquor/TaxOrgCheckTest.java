/*
 * Checks the tax-org behaviour of the deemed-sale book and the pickers of three liquor forms. The
 * seed stores two tax orgs, a plain org, and two tax-rate entries. It also sets up ORG's tax card
 * with one consumption-tax entry for 2000 and an open entry from 2001. On a new book, the org, tax
 * period, rate and unit defaults come from that card. The picker tests run each picker's filters
 * as a query and compare the ids it returns. Save, submit and period changes are checked through
 * the messages they add and the records they store.
 */
package kd.taxc.tcct.formplugin.liquor;

import static kd.taxc.tcct.TestData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcct.TestData;

/** A5: tax-org defaults, the org checks on save and submit, and the pickers (deemed-sale book and liquor forms). */
class TaxOrgCheckTest {

    static final long ORG = 100L;
    static final long SALE_ORG = 200L;
    static final long PLAIN_ORG = 300L;
    /**
     * The currency is attached to SALE_ORG only, so the book gets a currency only after switching
     * to that org.
     */
    static final long CURRENCY = 900L;
    static final String BOOK = "tcct_deemed_sale_book";
    /**
     * The id of the rate entry on the card for 2000; it has taxable type "1".
     */
    long oldRate;
    /**
     * The id of the rate entry on the card from 2001; it has taxable type "3", unit 斤 and a
     * proportional rate of "20%".
     */
    long rate;

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Producer");
        TestData.taxOrg(SALE_ORG, "Seller");
        TestData.save("bd_currency", "id", CURRENCY, "number", "CNY");
        TestData.save("bos_org", "id", PLAIN_ORG, "name", "Plain", "number", "ORG300");
        DynamicObject seller = BusinessDataServiceHelper.loadSingle(SALE_ORG, "bos_org");
        seller.set("basecurrency", CURRENCY);
        TestData.save(seller);
        oldRate = TestData.save("tpo_tcct_taxrateentry", "name", "Old", "startdate", date("2000-01-01"), "enable", "1",
                "taxabletype", "1", "quotaunit", "kg", "quotataxrate", "0.5", "proportionaltaxrate", "10%").getLong("id");
        rate = TestData.save("tpo_tcct_taxrateentry", "name", "Liquor", "startdate", date("2001-01-01"), "enable", "1",
                "taxabletype", "3", "quotaunit", "斤", "quotataxrate", "0.5", "proportionaltaxrate", "20%").getLong("id");
        // the producer's card: consumption tax in system 001, the old rate until 2000, the new one since
        DynamicObject card = BusinessDataServiceHelper.load("tctb_tax_main", "id",
                new QFilter[]{new QFilter("orgid", "=", ORG)})[0];
        // The first load read only the id; loadSingle fetches the full card with its entry
        // collections before editing.
        card = BusinessDataServiceHelper.loadSingle(card.getPkValue(), "tctb_tax_main");
        // Takes the first stored taxation system as the card's system.
        card.set("taxationsys", BusinessDataServiceHelper.load("bd_taxationsys", "id", null)[0].getLong("id"));
        // Points the card's first tax-org entry at ORG.
        card.getDynamicObjectCollection("taxorgentry").get(0).set("id", ORG);
        TestData.addRow(card, "xfsentity", "xfsstartdate", date("2000-01-01"), "xfsenddate", date("2000-12-31"),
                "xfstaxitemrate", oldRate);
        // With no end date, this entry covers every day from 2001-01-01 on, including today and
        // 2024.
        TestData.addRow(card, "xfsentity", "xfsstartdate", date("2001-01-01"), "xfstaxitemrate", rate);
        TestData.save(card);
    }

    /**
     * Returns local midnight of the given day in the current month, and 0 means the month's last
     * day; for example, in a 30-day month 0 gives the 30th.
     */
    static Date today(int dayOfMonth) {
        LocalDate day = dayOfMonth == 0 ? LocalDate.now().withDayOfMonth(LocalDate.now().lengthOfMonth())
                : LocalDate.now().withDayOfMonth(dayOfMonth);
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Runs the picker's filters against the entity and sorts the ids, so the list comparisons do
     * not depend on query order.
     */
    static List<Long> offered(ListShowParameter picker, String entity) {
        return QueryServiceHelper.query(entity, "id", picker.getListFilterParameter().allFilters().toArray(new QFilter[0]))
                .stream().map(row -> row.getLong("id")).sorted().collect(Collectors.toList());
    }

    @Test
    void newBookTakesTheOrgPeriodAndRateOfTheTaxCard() {
        FormView view = FormView.openForm(BOOK, null, null);
        // the licence refuses (the org's currency is then left to an org change)
        assertEquals(1, view.getMessages("tip").size());
        // The defaults are ORG, the current month as the tax period, and the rate of the card
        // entry valid today.
        assertEquals(ORG, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        assertEquals(today(1), view.getModel().getValue("taxperiodstart"));
        assertEquals(today(0), view.getModel().getValue("taxperiodend"));
        assertEquals(rate, ((DynamicObject) view.getModel().getValue("taxrate")).getLong("id"));
        assertEquals("3", view.getModel().getValue("taxtype"));
        assertEquals("斤", view.getModel().getValue("legalunit"));
        // compareTo ignores scale, unlike BigDecimal.equals, so a flat rate of 0.20 derived from
        // "20%" still matches 0.2.
        assertEquals(0, new BigDecimal("0.2").compareTo((BigDecimal) view.getModel().getValue("flatrate")));
        assertNull(view.getModel().getValue("currency"));

        // Switching to SALE_ORG fills in its base currency, CURRENCY.
        view.getModel().setValue("org", SALE_ORG);
        assertEquals(CURRENCY, ((DynamicObject) view.getModel().getValue("currency")).getLong("id"));
    }

    @Test
    void aQuotaRateWithoutAProportionalRateLeavesTheFlatRateEmpty() {
        // Turns the current rate into quota type "2" with no proportional rate, which leaves
        // nothing to derive a flat rate from.
        DynamicObject quota = BusinessDataServiceHelper.loadSingle(rate, "tpo_tcct_taxrateentry");
        quota.set("taxabletype", "2");
        quota.set("proportionaltaxrate", null);
        TestData.save(quota);
        FormView view = FormView.openForm(BOOK, null, null);
        assertEquals(rate, ((DynamicObject) view.getModel().getValue("taxrate")).getLong("id"));
        assertEquals("2", view.getModel().getValue("taxtype"));
        assertNull(view.getModel().getValue("flatrate"));
    }

    @Test
    void aCurrentCardEntryWithoutARateLeavesTheRateEmpty() {
        DynamicObject card = BusinessDataServiceHelper.loadSingle(BusinessDataServiceHelper.load("tctb_tax_main", "id",
                new QFilter[]{new QFilter("orgid", "=", ORG)})[0].getPkValue(), "tctb_tax_main");
        // Index 1 is the open 2001 entry, the one valid today, added second in the seed.
        card.getDynamicObjectCollection("xfsentity").get(1).set("xfstaxitemrate", null);
        TestData.save(card);
        FormView view = FormView.openForm(BOOK, null, null);
        assertEquals(ORG, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        assertNull(view.getModel().getValue("taxrate"));
    }

    @Test
    void saveAndSubmitAreRefusedForAnUnapprovedOrg() {
        FormView view = FormView.openForm(BOOK, null, null);
        view.getModel().setValue("org", PLAIN_ORG);
        // Both refused operations return null, add one unapproved-org message each, and store no
        // book.
        assertNull(view.invokeOperation("save"));
        assertNull(view.invokeOperation("submit"));
        assertEquals(2, view.getMessages("error").stream().filter(m -> m.startsWith("当前税务组织未审核或不可用")).count());
        assertEquals(0, BusinessDataServiceHelper.load(BOOK, "id", null).length);

        view.getModel().setValue("org", ORG);
        // After switching to ORG, save returns a result and adds no further unapproved-org
        // message, so the count stays at 2.
        assertNotNull(view.invokeOperation("save"));
        assertEquals(2, view.getMessages("error").stream().filter(m -> m.startsWith("当前税务组织未审核或不可用")).count());
    }

    @Test
    void taxRatePickerOffersTheRatesValidAtTheBizDateAndThePeriodStartNeedsARate() {
        FormView view = FormView.openForm(BOOK, null, null);
        // 2000-06-01 falls in the card's 2000 entry, so only oldRate is offered; 2024-06-01 falls
        // in the open entry.
        view.getModel().setValue("bizdate", date("2000-06-01"));
        assertEquals(List.of(oldRate), offered(view.f7("taxrate"), "tpo_tcct_taxrateentry"));
        view.getModel().setValue("bizdate", date("2024-06-01"));
        assertEquals(List.of(rate), offered(view.f7("taxrate"), "tpo_tcct_taxrateentry"));
        // an org without a card in system 001 leaves the picker open
        view.getModel().setValue("org", SALE_ORG);
        assertEquals(List.of(oldRate, rate), offered(view.f7("taxrate"), "tpo_tcct_taxrateentry"));

        int errors = view.getMessages("error").size();
        // 1999-12-01 comes before both card entries, so one error is added but the date is still
        // kept.
        view.getModel().setValue("taxperiodstart", date("1999-12-01"));
        assertEquals(errors + 1, view.getMessages("error").size());
        assertTrue(view.getMessages("error").get(errors).startsWith("当前税期不存在有效的税目"));
        assertEquals(date("1999-12-01"), view.getModel().getValue("taxperiodstart"));
        // 2000-02-01 falls inside the 2000 entry, so no new error is added.
        view.getModel().setValue("taxperiodstart", date("2000-02-01"));
        assertEquals(errors + 1, view.getMessages("error").size());
    }

    @Test
    void orgPickersOfferTaxOrgsOnly() {
        List<Long> taxOrgs = List.of(ORG, SALE_ORG);
        // Each picker offers ORG and SALE_ORG but never PLAIN_ORG.
        assertEquals(taxOrgs, offered(FormView.openForm(BOOK, null, null).f7("org"), "bos_org"));
        assertEquals(taxOrgs, offered(FormView.openForm("tcct_liquor_taxationprice", null, null).f7("taxorg"), "bos_org"));
        FormView base = FormView.openForm("tcct_sale_taxrate_base", null, null);
        // The base's org picker lives on an entry row, so a new row index is passed to f7.
        assertEquals(taxOrgs, offered(base.f7("org", base.getModel().createNewEntryRow("org_entity")), "bos_org"));
    }
}
