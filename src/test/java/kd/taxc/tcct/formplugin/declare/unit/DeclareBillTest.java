/*
 * Drives the declaration edit form through its model: each test sets the org or period fields,
 * then reads back field values, page-cache entries and queued messages to see how the page
 * reacted. seed builds two tax orgs that share one tax-rate record. ORG's item uses period type
 * aysb, and the tests show it snapping to calendar months. QUARTERLY's item uses ajsb, which snaps
 * to quarters. Org 300 is a bare bos_org with no card. The page cache carries what the page hands
 * to the report it loads (bill number, template type, refresh flag, main id), so assertions read
 * it after every switch.
 */
package kd.taxc.tcct.formplugin.declare.unit;

import static kd.taxc.tcct.TestData.date;
import static kd.taxc.tcct.TestData.declaration;
import static kd.taxc.tcct.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcct.TestData;

/** G7: the declaration page (org and period switching) and its list. */
class DeclareBillTest {

    static final long ORG = 100L;
    /**
     * QUARTERLY's item uses ajsb; a date of 10 May snaps to the 1 April to 30 June quarter.
     */
    static final long QUARTERLY = 200L;
    /**
     * The same form id serves both the edit form and the list opened in theListRefreshesAfterNew.
     */
    static final String FORM = "tcct_declare_edit";
    /**
     * Reopened before every test, so no org or period choice carries over between tests.
     */
    FormView view;

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        // The rate record is saved first because both xfsItem calls need its id.
        long rate = save("tpo_tcct_taxrateentry", "name", "白酒").getLong("id");
        TestData.taxOrg(ORG, "Org");
        TestData.xfsItem(ORG, rate, "aysb", "2020-01-01");
        TestData.taxOrg(QUARTERLY, "Quarterly");
        TestData.xfsItem(QUARTERLY, rate, "ajsb", "2020-01-01");
        // Saved with no taxOrg or xfsItem call, so this org has no consumption-tax card and the
        // page refuses it.
        save("bos_org", "id", 300L, "name", "No card", "number", "ORG300");
        // The form opens with no parameters, so the org and period come only from each test's
        // setValue calls.
        view = FormView.openForm(FORM, null, null);
    }

    /**
     * Reads straight from the model, so it returns whatever the plugin left after its last change
     * handler, snapped dates included.
     */
    private Object value(String key) {
        return view.getModel().getValue(key);
    }

    private long orgOnPage() {
        // The org field is set with a bare long id but holds a DynamicObject, so the id is read
        // back out of it.
        return ((DynamicObject) value("org")).getLong("id");
    }

    @Test
    void switchingOrgAndPeriodFillsTheBillNumberAndLoadsTheReport() {
        // Choosing the org while no period is set makes the page default to the previous calendar
        // month.
        view.getModel().setValue("org", ORG);

        // Expected dates are built the same way: today minus one month, then that month's first
        // and last day. On any day in May this gives 1 April to 30 April.
        Date lastMonth = DateUtils.addMonth(new Date(), -1);
        Date start = DateUtils.getFirstDateOfMonth(lastMonth);
        Date end = DateUtils.getLastDateOfMonth(lastMonth);
        assertEquals(start, value("skssqq"));
        assertEquals(end, value("skssqz"));
        // With no stored declaration, the number joins a fixed prefix, the org number and both
        // period ends as yyyyMMdd, e.g. XFSJFJ-ORG100-20240301-20240331.
        String billNo = "XFSJFJ-ORG100-" + DateUtils.format(start, "yyyyMMdd") + "-" + DateUtils.format(end, "yyyyMMdd");
        assertEquals(billNo, value("number"));
        IPageCache cache = view.getPageCache();
        assertEquals(billNo, cache.get("billno"));
        assertEquals("xfsjfj", cache.get("declare_templatetype"));
        // The flag reads "true" while no declaration is stored for the period, and reads "false"
        // once the stored March declaration is picked up below.
        assertEquals("true", cache.get("declare_refresh"));

        // The March declaration must be stored before the period changes, because the switch looks
        // it up and takes its number and id.
        long march = declaration("tpo_declare_main_tsc", ORG, "xfsjfj", "2024-03-01", "2024-03-31");
        // Any day inside March works; the page snaps it to the month's first and last day.
        view.getModel().setValue("skssqq", date("2024-03-15"));

        assertEquals(date("2024-03-01"), value("skssqq"));
        assertEquals(date("2024-03-31"), value("skssqz"));
        // This number comes from the stored declaration, not from the XFSJFJ pattern built above.
        assertEquals("SBB-xfsjfj-2024-03-01", value("number"));
        assertEquals(String.valueOf(march), cache.get("declare_mainid"));
        assertEquals("false", cache.get("declare_refresh"));
        assertEquals("2024-03-01", cache.get("declare_skssqq"));
        assertTrue(view.getMessages("error").isEmpty());
    }

    @Test
    void theListRefreshesAfterNew() {
        ListView list = ListView.openList(FORM, null);
        assertTrue(list.getRows().isEmpty());
        // The record is stored after the list was opened, so it can only appear if the list
        // reloads.
        long stored = declaration("tpo_declare_main_tsc", ORG, "xfsjfj", "2024-03-01", "2024-03-31");

        // Invoking new shows the edit form; the row count afterwards shows that the list
        // refreshed.
        list.invokeOperation("new");

        assertEquals(FORM, list.getLastShownForm().getFormShowParameter().getFormId());
        assertEquals(1, list.getRows().size());
        assertEquals(stored, list.getRows().get(0).getLong("id"));
    }

    @Test
    void periodsSnapToTheOrgsDeadlineAndBadOrgsAreRefused() {
        // The org is set first so that its quarterly item decides how the next date snaps.
        view.getModel().setValue("org", QUARTERLY);
        view.getModel().setValue("skssqq", date("2024-05-10"));
        assertEquals(date("2024-04-01"), value("skssqq"));
        assertEquals(date("2024-06-30"), value("skssqz"));

        // an org without a consumption-tax card: refused, the page keeps the previous org
        view.getModel().setValue("org", 300L);
        // getMessages returns every error raised so far, so a list of exactly one message also
        // shows that the earlier switches raised none.
        assertEquals(List.of("该税务组织未启用对应的税种卡片，请前往纳税主体信息进行维护。"), view.getMessages("error"));
        // The refused org is rolled back; the page keeps QUARTERLY instead of showing org 300.
        assertEquals(QUARTERLY, orgOnPage());

        // a zero-declaration org is told its amounts default to 0
        save("bos_app_parameter", "appid", "0WN4LZ29HLGY", "org", ORG, "zerodeclare", true);
        view.getModel().setValue("org", ORG);
        // The tip names the org by the name given in seed, "Org".
        assertEquals(List.of("“税务组织：Org”为核定零申报组织，申报表金额默认为0。"), view.getMessages("tip"));

        // a summary-declaration org (org group, no zero declaration) gets the summary template
        save("tctb_org_group_latest", "org", QUARTERLY, "taxtype", "xfs", "startdate", date("2020-01-01"));
        // QUARTERLY is chosen again after the group is saved, because the template type is decided
        // on the switch.
        view.getModel().setValue("org", QUARTERLY);
        assertEquals("xfsjfj_sbb_hz", view.getPageCache().get("declare_templatetype"));

        // no consumption-tax item in force in the chosen period: the switch fails with the lookup's message
        view.getModel().setValue("skssqq", date("2019-05-10"));
        // The index is 1 because the refusal of org 300 is still queued at index 0.
        assertTrue(view.getMessages("error").get(1).contains("未维护消费税税种卡片"));
    }

    @Test
    void editedDataAsksBeforeSwitching() {
        view.getModel().setValue("org", ORG);
        Date before = (Date) value("skssqq");
        // An operationStatus of edit marks the page as holding edited data, which makes period
        // switches ask first.
        view.getModel().setValue("operationStatus", "edit");

        view.getModel().setValue("skssqq", date("2024-03-15"));
        // The prompt names the field by its key, skssqq.
        assertEquals(List.of("切换skssqq将清空明细中的数据，确认切换吗？"), view.getMessages("confirm"));
        // Answering No keeps the previous start date and leaves no change_key entry in the page
        // cache.
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(before, value("skssqq"));
        assertNull(view.getPageCache().get("change_key"));

        view.getModel().setValue("skssqq", date("2024-03-15"));
        // The same switch, asked again and answered Yes, goes through and snaps to March as in the
        // first test.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(date("2024-03-01"), value("skssqq"));
        assertEquals(date("2024-03-31"), value("skssqz"));
        // With no stored declaration for this test, the number is rebuilt from the new period.
        assertEquals("XFSJFJ-ORG100-20240301-20240331", value("number"));
    }
}
