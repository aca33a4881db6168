/*
 * Exercises the price parameter form through FormView. A helper opens a new form with an org and
 * validity dates, and the tests set fields, invoke save, and read stored rows back through
 * QueryServiceHelper. Every test starts from the same seed: ORG is set up through TestData.taxOrg,
 * while PLAIN_ORG exists only as a plain bos_org row, so the pair separates approved tax orgs from
 * other orgs. The saves in the second test run in order against the same store, so each outcome
 * depends on the rows that earlier saves left.
 */
package kd.taxc.tcct.formplugin.liquor;

import static kd.taxc.tcct.TestData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcct.TestData;

/** A1: the price parameter form and its save checks. */
class PriceParameterTest {

    static final long ORG = 100L;
    static final long PLAIN_ORG = 300L;

    /**
     * Runs before every test, so the row counts asserted below always start from this seed.
     */
    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Tax org");
        TestData.save("bos_org", "id", PLAIN_ORG, "name", "Plain org", "number", "ORG300");
    }

    /**
     * The view comes back unsaved, so the caller decides when to invoke save and can save the same
     * view more than once.
     */
    static FormView parameter(long org, String from, String to) {
        FormView view = FormView.openForm("tcct_price_parameter", null, null);
        view.getModel().setValue("useorg", org);
        view.getModel().setValue("activedate", date(from));
        view.getModel().setValue("expdate", date(to));
        return view;
    }

    @Test
    void oscillationSwitchesTheFieldsTheOrgPickerIsFilteredAndSaveStoresTheParameter() {
        FormView view = parameter(ORG, "2024-01-01", "2024-12-31");
        // Setting oscillation to "1" enables the month and amplitude fields, which are filled with
        // 3 and 0.1 before the save.
        view.getModel().setValue("oscillateprice", "1");
        assertTrue(view.getEnabled("ospricemon"));
        assertTrue(view.getEnabled("totalamplitude"));
        view.getModel().setValue("ospricemon", 3);
        view.getModel().setValue("totalamplitude", new BigDecimal("0.1"));
        OperationResult result = view.invokeOperation("save");
        assertTrue(result.isSuccess(), result.getMessage());
        // Exactly one stored row for ORG shows that the save wrote the record.
        assertEquals(1, QueryServiceHelper.query("tcct_price_parameter", "id",
                new QFilter[]{new QFilter("useorg.id", "=", ORG)}).size());

        // Switching back to "0" disables both fields and also clears the values 3 and 0.1 that
        // they held a moment ago.
        view.getModel().setValue("oscillateprice", "0");
        assertFalse(view.getEnabled("ospricemon"));
        assertFalse(view.getEnabled("totalamplitude"));
        assertNull(view.getModel().getValue("ospricemon"));
        assertNull(view.getModel().getValue("totalamplitude"));

        // the org picker offers the tax orgs only
        List<QFilter> filters = view.f7("org").getListFilterParameter().allFilters();
        // Runs the picker's own filters against bos_org; ORG comes back and PLAIN_ORG, seeded
        // without tax-org setup, does not.
        List<Long> offered = QueryServiceHelper.query("bos_org", "id", filters.toArray(new QFilter[0])).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList());
        assertEquals(List.of(ORG), offered);
    }

    @Test
    void saveRefusesAnUnapprovedOrgAndTheSameDatesTwice() {
        // PLAIN_ORG is refused with the unapproved-org message, so nothing is stored for it.
        OperationResult plain = parameter(PLAIN_ORG, "2024-01-01", "2024-12-31").invokeOperation("save");
        assertFalse(plain.isSuccess());
        assertTrue(plain.getMessage().contains("当前税务组织未审核或不可用"), plain.getMessage());

        assertTrue(parameter(ORG, "2024-01-01", "2024-12-31").invokeOperation("save").isSuccess());
        // Uses the exact range of the record stored on the line above, so it is refused as a
        // duplicate.
        OperationResult same = parameter(ORG, "2024-01-01", "2024-12-31").invokeOperation("save");
        assertFalse(same.isSuccess());
        assertTrue(same.getMessage().contains("有效期起止范围内已存在相同的配置"), same.getMessage());
        // an overlap is refused too; a range that starts the day after passes, and re-saving a stored record passes
        OperationResult overlap = parameter(ORG, "2024-06-01", "2025-06-30").invokeOperation("save");
        assertFalse(overlap.isSuccess());
        assertTrue(overlap.getMessage().contains("有效期起止范围内已存在相同的配置"), overlap.getMessage());
        // 2025-01-01 is the day after the stored range ends, so the two ranges do not meet.
        FormView next = parameter(ORG, "2025-01-01", "2025-12-31");
        assertTrue(next.invokeOperation("save").isSuccess());
        // Saving the same view a second time updates its own record instead of clashing with it.
        assertTrue(next.invokeOperation("save").isSuccess());
        // Two rows remain, the 2024 and 2025 parameters; none of the three refused saves left a
        // row.
        assertEquals(2, QueryServiceHelper.query("tcct_price_parameter", "id", null).size());
    }
}
