/*
 * Drives the retrospect operations of a liquor pricing result from both its list and its bill
 * form. The retrospect operation opens a date-range dialog. The dialog's "do" operation creates
 * price monitor bills of type "1", linked through pricingresultid, and sets the result's
 * pushmonitor to "1". The showretrospect operation lists those bills, and deleteretrospect removes
 * them and sets pushmonitor back to "0". The seed stores a tax org, a material, a price parameter,
 * an audited taxation price with one verified entry, one February 2024 sale and the audited result
 * PR-1. Helpers reload bills and pushmonitor from storage, so the assertions check what the
 * operations stored.
 */
package kd.taxc.tcct.formplugin.liquor;

import static kd.taxc.tcct.TestData.addRow;
import static kd.taxc.tcct.TestData.date;
import static kd.taxc.tcct.TestData.newRecord;
import static kd.taxc.tcct.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.tcct.TestData;

/** Jobs D1-D3: retrospect of a pricing result. */
class RetrospectTest {

    static final long ORG = 100L;
    static final long MATERIAL = 501L;
    /**
     * The id of the seeded taxation price; every generated bill's verified rows must point at it.
     */
    long price;
    /**
     * The stored pricing result PR-1, rebuilt before each test so changes to pushmonitor do not
     * carry over.
     */
    DynamicObject result;

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Org");
        save("bd_material", "id", MATERIAL, "number", "M501", "name", "Old liquor");
        // The tax rate is saved first because both the parameter and the taxation price refer to
        // its id.
        long taxRate = save("bd_taxrate", "number", "白酒", "name", "白酒").getLong("id");
        // An audited ("C"), enabled parameter valid for all of 2024, the year of the sale seeded
        // below.
        save("tcct_price_parameter", "useorg", ORG, "tpotax", taxRate, "status", "C", "enable", "1",
                "activedate", date("2024-01-01"), "expdate", date("2024-12-31"), "newpricemon", 6L,
                "oscillateprice", "1", "ospricemon", 3L, "totalamplitude", new BigDecimal("0.10"),
                "producerprice", new BigDecimal("0.70"));
        // newRecord builds the record without saving it, so both entry collections are filled
        // before the single save that yields price.
        DynamicObject old = newRecord("tcct_liquor_taxationprice", "name", "Old", "number", "P2", "taxrate", taxRate,
                "taxorg", ORG, "startsaledate", date("2023-01-01"), "status", "C", "enable", "1", "noverified", false);
        addRow(old, "materialentity", "material", MATERIAL, "startdate", date("2023-01-01"));
        addRow(old, "taxverifiedentry", "mintaxationamount", new BigDecimal("80"), "startexecutedate", date("2023-06-01"));
        price = save(old).getLong("id");
        // One sale on 2024-02-10 of 10 units at 50 untaxed, 500 in total, for the same org and
        // material as the taxation price.
        save("tdm_sale", "taxorg", ORG, "org", ORG, "materiel", MATERIAL, "quantity", BigDecimal.TEN,
                "untaxprice", new BigDecimal("50"), "untaxamount", new BigDecimal("500"), "bizdate", date("2024-02-10"));
        result = pricingResult("PR-1", "C", "0");
    }

    /**
     * Status and pushmonitor are parameters so the tests can build results that retrospect must
     * refuse. The start date 2024-02-10 and the approval date 2024-03-15 fall in the months the D1
     * dialog is expected to propose, 2024-02-01 to 2024-03-01.
     */
    private DynamicObject pricingResult(String billNo, String status, String pushMonitor) {
        DynamicObject record = newRecord("tcct_liquo_pricingresult", "org", ORG, "billno", billNo, "billstatus", status,
                "pushmonitor", pushMonitor, "startdate", date("2024-02-10"), "approvaldate", date("2024-03-15"));
        // The single entry row ties this result to the seeded taxation price; the bill-side dialog
        // reads the ids it proposes from rows like this.
        addRow(record, "entryentity", "taxationprice", price, "pricestartdate", date("2024-04-01"));
        return save(record);
    }

    /**
     * Stores a bill of the kind retrospect creates: type "1", linked to PR-1, for February 2024.
     * Status "A" or "C" decides whether deleteretrospect accepts it.
     */
    private DynamicObject monitor(String status) {
        return save("tcct_pricemonitorbill", "org", ORG, "type", "1", "billstatus", status,
                "pricingresultid", result.getLong("id"), "salesmonth", date("2024-02-01"));
    }

    /**
     * Loads every monitor bill whose pricingresultid equals the given id, with the fields the
     * assertions read.
     */
    private static List<DynamicObject> retraced(Object resultId) {
        return List.of(BusinessDataServiceHelper.load("tcct_pricemonitorbill", "id,type,salesmonth,verifiedentry",
                new QFilter[]{new QFilter("pricingresultid", "=", resultId)}));
    }

    /**
     * Rereads the stored record because the operations write to storage, not to the caller's
     * in-memory copy.
     */
    private static String pushMonitor(DynamicObject record) {
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), "tcct_liquo_pricingresult").getString("pushmonitor");
    }

    /**
     * Checks that the shown form is the monitor-bill list, captioned with the bill number plus a
     * fixed suffix, and that it shows as many rows as there are bills linked to the result.
     */
    private static void assertRetrospectList(FormView shown, DynamicObject result) {
        ListView list = (ListView) shown;
        assertEquals("tcct_pricemonitorbill", list.getEntityId());
        assertEquals(result.getString("billno") + "：追溯白酒价格监控表", list.getFormShowParameter().getCaption());
        assertEquals(retraced(result.getPkValue()).size(), list.getRows().size());
    }

    /** D1: retrospect from the list: dialog, task, retraced bills, then the retrospect list. */
    @Test
    void retrospectFromTheList() {
        ListView list = ListView.openList("tcct_liquo_pricingresult", null);
        // Selection comes first; retrospectIsRefused shows that the operation is refused with
        // nothing selected.
        list.selectRows(result.getPkValue());
        list.invokeOperation("retrospect");
        FormView dialog = list.getLastShownForm();
        assertEquals("tcct_pricemonitor_retrace", dialog.getEntityId());
        // The dialog proposes the first day of the start month through the first day of the
        // approval month.
        assertEquals(date("2024-02-01"), dialog.getModel().getValue("startdate"));
        assertEquals(date("2024-03-01"), dialog.getModel().getValue("enddate"));

        // One bill is expected per month of the range, giving bills for 2024-02-01 and 2024-03-01.
        dialog.invokeOperation("do");
        List<DynamicObject> bills = retraced(result.getPkValue());
        // The months are sorted before comparing because load order is not part of the check.
        assertEquals(List.of(date("2024-02-01"), date("2024-03-01")),
                bills.stream().map(bill -> bill.getDate("salesmonth")).sorted().collect(Collectors.toList()));
        for (DynamicObject bill : bills) {
            assertEquals("1", bill.getString("type"));
            // Every bill must have verified rows, and every row must point at the seeded taxation
            // price.
            assertFalse(bill.getDynamicObjectCollection("verifiedentry").isEmpty());
            assertTrue(bill.getDynamicObjectCollection("verifiedentry").stream()
                    .allMatch(row -> row.getLong("o_taxationprice.id") == price));
        }
        assertEquals("1", pushMonitor(result));
        assertRetrospectList(list.getLastShownForm(), result);

        // the user clicks the finished task
        FormView home = FormView.openForm("tcct_liquo_pricingresult", result.getPkValue(), null);
        JobForm.clickTask(JobForm.lastJobId(), home);
        assertRetrospectList(home.getLastShownForm(), result);
        assertNull(JobForm.queryTask(JobForm.lastJobId()));
    }

    @Test
    void retrospectFromTheBill() {
        FormView bill = FormView.openForm("tcct_liquo_pricingresult", result.getPkValue(), null);
        bill.invokeOperation("retrospect");
        // From the bill form only the dialog opens; the monitor list is not shown at this point.
        assertEquals(1, bill.getShownForms().size());
        FormView dialog = bill.getLastShownForm();
        // The dialog's taxationprice collection is prefilled from the result's entry rows, here
        // the one seeded price.
        assertEquals(List.of(price), dialog.getModel().getDataEntity().getDynamicObjectCollection("taxationprice")
                .stream().map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toList()));
        dialog.invokeOperation("do");

        assertEquals(2, retraced(result.getPkValue()).size());
        // The open bill's own model reflects pushmonitor "1" without being reloaded.
        assertEquals("1", bill.getModel().getValue("pushmonitor"));
    }

    @Test
    void retrospectIsRefused() {
        // PR-2 is saved but not audited; PR-3 is audited but already marked as pushed.
        DynamicObject saved = pricingResult("PR-2", "A", "0");
        DynamicObject pushed = pricingResult("PR-3", "C", "1");
        ListView list = ListView.openList("tcct_liquo_pricingresult", null);
        // The four calls are refused in order for no selection, two rows, the unaudited result,
        // and the pushed result; each adds one error message in that order and opens no form.
        list.invokeOperation("retrospect");
        list.selectRows(result.getPkValue(), saved.getPkValue());
        list.invokeOperation("retrospect");
        list.selectRows(saved.getPkValue());
        list.invokeOperation("retrospect");
        list.selectRows(pushed.getPkValue());
        list.invokeOperation("retrospect");

        assertEquals(List.of("请选择要执行的数据。", "仅支持选择一条数据。", "只有已审核的数据才能生成追溯价格监测表。",
                "已生成追溯价格监测表，不允许重复操作。"), list.getMessages("error"));
        assertTrue(list.getShownForms().isEmpty());
    }

    /** D2: showretrospect opens the list of the result's monitor bills, from the list or the bill. */
    @Test
    void showRetrospect() {
        monitor("A");
        monitor("A");
        // This type "0" bill has no pricingresultid, so the list must not include it; only the two
        // linked bills appear.
        save("tcct_pricemonitorbill", "org", ORG, "type", "0", "billstatus", "A", "salesmonth", date("2024-02-01"));
        ListView list = ListView.openList("tcct_liquo_pricingresult", null);
        list.selectRows(result.getPkValue());
        list.invokeOperation("showretrospect");
        assertRetrospectList(list.getLastShownForm(), result);
        assertEquals(2, ((ListView) list.getLastShownForm()).getRows().size());

        FormView bill = FormView.openForm("tcct_liquo_pricingresult", result.getPkValue(), null);
        bill.invokeOperation("showretrospect");
        assertRetrospectList(bill.getLastShownForm(), result);

        DynamicObject other = pricingResult("PR-2", "C", "0");
        // Calling selectRows with no ids clears the selection, so this call gets the no-selection
        // message.
        list.selectRows();
        list.invokeOperation("showretrospect");
        list.selectRows(result.getPkValue(), other.getPkValue());
        list.invokeOperation("showretrospect");
        assertEquals(List.of("请选择要执行的数据。", "仅支持选择一条数据。"), list.getMessages("error"));
    }

    /** D3: deleteretrospect deletes the retraced bills and opens the retrospect again. */
    @Test
    void deleteRetrospect() {
        // Marks PR-1 as pushed, the state retrospect leaves behind, before two draft bills are
        // stored.
        result.set("pushmonitor", "1");
        save(result);
        monitor("A");
        monitor("A");
        ListView list = ListView.openList("tcct_liquo_pricingresult", null);
        list.selectRows(result.getPkValue());
        // Both draft bills go and pushmonitor returns to "0".
        assertTrue(list.invokeOperation("deleteretrospect").isSuccess());

        assertTrue(retraced(result.getPkValue()).isEmpty());
        assertEquals("0", pushMonitor(result));
    }

    @Test
    void deleteRetrospectIsRefusedForAnAuditedBill() {
        result.set("pushmonitor", "1");
        save(result);
        monitor("A");
        // A single audited bill ("C") blocks the whole deletion: both bills stay and pushmonitor
        // stays "1".
        DynamicObject audited = monitor("C");
        ListView list = ListView.openList("tcct_liquo_pricingresult", null);
        list.selectRows(result.getPkValue());

        assertEquals("只有生成的价格监测表均是暂存态才允许删除，当前价格监测表存在不满足条件的数据。",
                list.invokeOperation("deleteretrospect").getMessage());
        assertEquals(2, retraced(result.getPkValue()).size());
        assertEquals("1", pushMonitor(result));

        // a retraced bill that an approval was converted from would not delete
        DynamicObject approval = newRecord("tcct_liquorpriceapproval", "org", ORG);
        // The approval's billhead_lk row refers back to a new draft bill. Once the audited bill is
        // deleted directly, the two remaining drafts still cannot be deleted, because one of them
        // has a downstream bill.
        addRow(approval, "billhead_lk", "billhead_lk_sbillid", monitor("A").getPkValue());
        save(approval);
        DeleteServiceHelper.delete("tcct_pricemonitorbill", new Object[]{audited.getPkValue()});
        assertEquals("追溯价格监控表删除失败：已生成下游单据，不允许删除。",
                list.invokeOperation("deleteretrospect").getMessage());
        // Both drafts remain: the first one and the one the approval refers to.
        assertEquals(2, retraced(result.getPkValue()).size());
    }
}
