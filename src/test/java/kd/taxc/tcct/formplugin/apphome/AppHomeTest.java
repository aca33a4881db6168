/*
 * Tests the tcct_apphome form and its TcctBizAppHomePlugin. The form is opened in-process through
 * FormView, and the checks read the selected org, page-cache keys (org, orgList, deadline_<id>,
 * period_<id>), recorded client actions and error messages. The seed builds a
 * province–city–district chain and two tax orgs with deadline codes and registered addresses. It
 * also adds a bos_org that has no tax card and this year's tax calendar for the province. Tests
 * switch orgs on the model, call the address and period helpers directly, and open the home with a
 * disabled category card.
 */
package kd.taxc.tcct.formplugin.apphome;

import static kd.taxc.tcct.TestData.addRow;
import static kd.taxc.tcct.TestData.date;
import static kd.taxc.tcct.TestData.newRecord;
import static kd.taxc.tcct.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcct.TestData;

/** H1: the app home's org, filing deadline and period. */
class AppHomeTest {

    /**
     * ORG is passed to TestData.reset, and the home is expected to open on it by default.
     */
    static final long ORG = 100L;
    /**
     * Seeded with deadline code "ajsb" and registered in CITY, while ORG gets "aysb" and DISTRICT.
     */
    static final long QUARTERLY = 200L;
    /**
     * PROVINCE, CITY and DISTRICT form a parent chain whose basedatafield levels are 1, 2 and 3.
     */
    static final long PROVINCE = 610L;
    static final long CITY = 611L;
    static final long DISTRICT = 612L;
    /**
     * The client action text recorded when the home invokes the grid container's trigger; the
     * tests count how often it appears.
     */
    static final String TRIGGER = "invokeControlMethod gridcontainerap.trigger[{}]";
    /**
     * Month field names of a calendar row, indexed by month minus one.
     */
    static final String[] MONTHS = {"january", "february", "march", "april", "may", "june", "july", "august",
            "september", "october", "november", "december"};

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        save("bd_admindivision", "id", PROVINCE, "basedatafield", 1L);
        save("bd_admindivision", "id", CITY, "parent", PROVINCE, "basedatafield", 2L);
        save("bd_admindivision", "id", DISTRICT, "parent", CITY, "basedatafield", 3L);
        taxOrg(ORG, "aysb", DISTRICT);
        taxOrg(QUARTERLY, "ajsb", CITY);
        // Org 300 exists only as a bos_org, with no tax main record, so selecting it is expected
        // to fail with the card error.
        save("bos_org", "id", 300L, "name", "No card", "number", "ORG300");
        // this year's calendar of the province: each month's deadline is its 1st (already past)
        for (String methods : new String[]{"1", "2"}) {
            // Uses the current year so that the calendar matches whenever the test runs.
            DynamicObject calendar = newRecord("tpo_tax_calendar", "year", String.valueOf(DateUtils.getYearOfDate(new Date())));
            DynamicObject row = addRow(calendar, "entryentity", "provinces", PROVINCE, "taxtype", "1", "methods", methods);
            for (int month = 1; month <= 12; month++) {
                // Each month cell holds text such as "3月1日" for March, which puts every deadline
                // on the 1st, on or before today.
                row.set(MONTHS[month - 1], month + "月1日");
            }
            save(calendar);
        }
    }

    /**
     * Registers a tax org, then sets its registered address and the deadline of its first category
     * row. It relies on TestData.taxMain returning a record that already has at least one category
     * row.
     */
    private static void taxOrg(long orgId, String deadline, long address) {
        TestData.taxOrg(orgId, "Org" + orgId);
        DynamicObject taxMain = TestData.taxMain(orgId);
        taxMain.set("registeraddress", address);
        taxMain.getDynamicObjectCollection("categoryentryentity").get(0).set("deadline", deadline);
        save(taxMain);
    }

    /**
     * Opens a form by id with otherwise default show parameters.
     */
    private static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return FormView.open(parameter);
    }

    /**
     * Casts the service to ClientViewProxy because only that class exposes the recorded action
     * list.
     */
    private static List<String> actions(FormView view) {
        return ((ClientViewProxy) view.getService(IClientViewProxy.class)).getActions();
    }

    /**
     * Throws a NullPointerException when the org field is empty, so the tests call it only while
     * an org is selected.
     */
    private static long org(FormView view) {
        return ((DynamicObject) view.getModel().getValue("org")).getLong("id");
    }

    @Test
    void theHomeOpensOnTheUsersOrgWithItsDeadlineAndPeriod() {
        FormView home = open("tcct_apphome");

        // The deadline and period are cached per org id. The period is the current month because
        // this month's deadline, the 1st, has already come.
        assertEquals(ORG, org(home));
        assertEquals("100", home.getPageCache().get("org"));
        assertTrue(home.getPageCache().get("orgList").contains("Org200"));
        assertEquals("aysb", home.getPageCache().get("deadline_100"));
        assertEquals(DateUtils.formatMonth(new Date()), home.getPageCache().get("period_100"));
        assertTrue(actions(home).contains(TRIGGER));
        assertTrue(home.getMessages("error").isEmpty());

        // The overview card opens with its plug-in attached and with its own org field left empty.
        FormView card = open("tcct_overviewcard");
        assertNotNull(card.getPlugin(OverviewCardPlugin.class));
        assertNull(card.getModel().getValue("org"));
    }

    @Test
    void switchingOrgsChecksRestoresAndRefreshes() {
        FormView home = open("tcct_apphome");

        // Switching to QUARTERLY caches its deadline and period under key 200 and updates the
        // cached org.
        home.getModel().setValue("org", QUARTERLY);
        assertEquals("ajsb", home.getPageCache().get("deadline_200"));
        assertEquals(DateUtils.formatMonth(new Date()), home.getPageCache().get("period_200"));
        assertEquals("200", home.getPageCache().get("org"));

        // Org 300 has no tax card, so the change is rejected with an error and the field goes back
        // to QUARTERLY.
        home.getModel().setValue("org", 300L);
        assertEquals(List.of("该税务组织未启用对应的税种卡片，请前往纳税主体信息进行维护。"), home.getMessages("error"));
        assertEquals(QUARTERLY, org(home));

        // Clearing the field is also undone, so an org stays selected.
        home.getModel().setValue("org", null);
        assertEquals(QUARTERLY, org(home));

        // Counts the trigger actions before the event, so that the assertion shows the refresh
        // adds exactly one.
        int triggers = (int) actions(home).stream().filter(TRIGGER::equals).count();
        home.customEvent("refreshFromGridContainer");
        assertEquals(triggers + 1, actions(home).stream().filter(TRIGGER::equals).count());
    }

    @Test
    void addressLevelsAndCalendarTextGiveProvinceCityAndPeriod() {
        TcctBizAppHomePlugin home = open("tcct_apphome").getPlugin(TcctBizAppHomePlugin.class);
        // A level-4 division under DISTRICT, with an id generated on save.
        DynamicObject street = save("bd_admindivision", "parent", DISTRICT, "basedatafield", 4L);
        // Both starting points are expected to resolve upward to the same province and city: the
        // saved street (level 4) and an unsaved copy of DISTRICT (level 3).
        for (DynamicObject division : new DynamicObject[]{street, TestData.newRecord("bd_admindivision", "id", DISTRICT,
                "parent", CITY, "basedatafield", 3L)}) {
            // The last two arguments are the province and city values returned when nothing is
            // found, as the null case below shows.
            TcctBizAppHomePlugin.AddressResult result = home.getAddressResult(division, 0L, -1L);
            assertEquals(PROVINCE, result.provinceid);
            assertEquals(CITY, result.cityid);
        }
        TcctBizAppHomePlugin.AddressResult none = home.getAddressResult(null, 0L, -1L);
        assertEquals(0L, none.provinceid);
        assertEquals(-1L, none.cityid);

        FormView view = open("tcct_apphome");
        DynamicObject org = (DynamicObject) view.getModel().getValue("org");
        TcctBizAppHomePlugin plugin = view.getPlugin(TcctBizAppHomePlugin.class);
        // The calendar record carries the deadline text "3月15日". On 10 March, before that
        // deadline, the cached period is the month DateUtils.getLastMonthFirstDateStr gives.
        plugin.getPeriod(org, date("2024-03-10"), 2024, newRecord("tpo_tax_calendar", "date", "3月15日"));
        assertEquals(DateUtils.getLastMonthFirstDateStr("yyyy-MM"), view.getPageCache().get("period_100"));
        // On 20 March, after the deadline, the period is that date's own month.
        plugin.getPeriod(org, date("2024-03-20"), 2024, newRecord("tpo_tax_calendar", "date", "3月15日"));
        assertEquals(DateUtils.formatMonth(date("2024-03-20")), view.getPageCache().get("period_100"));
    }

    @Test
    void aRejectedDefaultOrgLeavesTheHomeWithoutOrg() {
        // Resetting to QUARTERLY makes it the default org; its only category row is then disabled.
        TestData.reset(QUARTERLY);
        taxOrg(QUARTERLY, "ajsb", CITY);
        DynamicObject taxMain = TestData.taxMain(QUARTERLY);
        taxMain.getDynamicObjectCollection("categoryentryentity").get(0).set("enable", "0");
        save(taxMain);

        FormView home = open("tcct_apphome");

        // The home rejects the disabled card on open, so both the org field and the cached org
        // stay empty and the error is shown.
        assertNull(home.getModel().getValue("org"));
        assertNull(home.getPageCache().get("org"));
        assertEquals(List.of("该税务组织未启用对应的税种卡片，请前往纳税主体信息进行维护。"), home.getMessages("error"));
    }
}
