/*
 * Tests the sale tax-rate base form. A helper opens a new enabled base with one org entry row, and
 * the tests save such forms to check the profit-rate default and the save checks on org rows: a
 * missing org, an unapproved org, and a period that overlaps a stored enabled base. The saves in
 * the second test build on each other, because each stored, enabled period is checked against the
 * periods saved after it.
 */
package kd.taxc.tcct.formplugin.liquor;

import static kd.taxc.tcct.TestData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcct.TestData;

/** A3: the sale tax-rate base form and its save checks. */
class SaleTaxrateBaseTest {

    static final long ORG = 100L;
    static final long PLAIN_ORG = 300L;

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Tax org");
        TestData.save("bos_org", "id", PLAIN_ORG, "name", "Plain org", "number", "ORG300");
    }

    /** A new enabled base with one org row (org 0: none) from start to end (null: open). */
    static FormView base(long org, String start, String end) {
        FormView view = FormView.openForm("tcct_sale_taxrate_base", null, null);
        view.getModel().setValue("enable", "1");
        // createNewEntryRow returns the new row's index, and the next three setValue calls target
        // that index.
        int row = view.getModel().createNewEntryRow("org_entity");
        view.getModel().setValue("org", org, row);
        view.getModel().setValue("o_periodstart", date(start), row);
        // A null end leaves the row's period open, with no end date.
        view.getModel().setValue("o_periodend", end == null ? null : date(end), row);
        return view;
    }

    @Test
    void newBaseStartsAtProfitRateZeroAndSaves() {
        FormView view = base(ORG, "2024-01-01", "2024-12-31");
        // A new base starts with a profit rate of exactly zero, before any field is set.
        assertEquals(BigDecimal.ZERO, view.getModel().getValue("profitrate"));
        OperationResult result = view.invokeOperation("save");
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(),
                "tcct_sale_taxrate_base");
        // Reloading from storage shows that the org row was saved along with the header.
        assertEquals(ORG, stored.getDynamicObjectCollection("org_entity").get(0).getLong("org.id"));
        // saving it again does not clash with its own stored copy
        assertTrue(view.invokeOperation("save").isSuccess());
    }

    @Test
    void saveRefusesARowWithoutOrgAnOverlapAndAnUnapprovedOrg() {
        // Org 0 gives a row without an org, which is refused with the fill-in message for the org
        // code.
        OperationResult noOrg = base(0L, "2024-01-01", null).invokeOperation("save");
        assertFalse(noOrg.isSuccess());
        assertTrue(noOrg.getMessage().contains("请填写“组织编码”"), noOrg.getMessage());

        OperationResult plain = base(PLAIN_ORG, "2024-01-01", null).invokeOperation("save");
        assertFalse(plain.isSuccess());
        // The unapproved-org message is prefixed with the org's name, here "Plain org".
        assertTrue(plain.getMessage().contains("Plain org：当前税务组织未审核或不可用"), plain.getMessage());

        // An open period from 2024-06-01 is stored and kept in a variable so it can be disabled
        // later.
        FormView open = base(ORG, "2024-06-01", null);
        assertTrue(open.invokeOperation("save").isSuccess());
        // All of 2024 overlaps the open period, and the refusal names the org, the start and the
        // end.
        OperationResult overlap = base(ORG, "2024-01-01", "2024-12-31").invokeOperation("save");
        assertFalse(overlap.isSuccess());
        assertTrue(overlap.getMessage().contains("税务组织{Tax org}有效期起{2024-01-01},有效期止{2024-12-31}与历史单据存在交集"),
                overlap.getMessage());
        // a period that ends where the open one starts does not clash, nor does a disabled record
        assertTrue(base(ORG, "2024-01-01", "2024-06-01").invokeOperation("save").isSuccess());
        // Disabling the stored open base takes it out of the overlap check.
        open.getModel().setValue("enable", "0");
        assertTrue(open.invokeOperation("save").isSuccess());
        // 2024-06-02 to 2024-12-31 lies inside the now disabled open period and after the period
        // ending 2024-06-01, so it saves.
        assertTrue(base(ORG, "2024-06-02", "2024-12-31").invokeOperation("save").isSuccess());
    }
}
