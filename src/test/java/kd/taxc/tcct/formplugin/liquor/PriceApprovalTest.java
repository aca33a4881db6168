/*
 * Exercises the liquor price approval flow end to end against the form and list views: pushing an
 * audited monitor bill to an approval, drawing monitor bills into an approval, marking and
 * cancelling application, choosing an approval number on a pricing result, and auditing that
 * result so the taxation price history is written. Every test starts from the state that seed
 * builds before it: an org with a consumption-tax card, a taxation price, and a March monitor bill
 * whose rows carry mixed results. The tests drive operations, dialogs and pickers through the
 * views. They then reload records from storage to check what was written.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcct.TestData;

/** Jobs C1-C7: price approval and pricing result. */
class PriceApprovalTest {

    /**
     * ORG gets a full tax org through TestData.taxOrg, while OTHER_ORG is saved only as a plain
     * bos_org named "No card", so the consumption-tax card check fails for it and its message
     * names that org.
     */
    static final long ORG = 100L;
    static final long OTHER_ORG = 200L;
    static final long MATERIAL = 500L;
    /**
     * Id of the taxation price saved in seed; every monitor row points at it, and the audit tests
     * read its history back by this id.
     */
    long price;
    /**
     * Audited March 2024 monitor bill of ORG; C1 expects only two of its four rows to be pushed,
     * the ones in the bill's month with result "1".
     */
    DynamicObject monitor;

    @BeforeEach
    void seed() {
        // Clears the data of ORG before each test, so the checks for an empty approval table and
        // exact row counts hold.
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Org");
        save("bos_org", "id", OTHER_ORG, "name", "No card", "number", "ORG200");
        // The load asks only for the id field, so the next line reloads the full record, including
        // taxorgentry, before it is edited.
        DynamicObject taxMain = BusinessDataServiceHelper.load("tctb_tax_main", "id", new QFilter[]{new QFilter("orgid", "=", ORG)})[0];
        taxMain = BusinessDataServiceHelper.loadSingle(taxMain.getPkValue(), "tctb_tax_main");
        taxMain.set("taxationsys", taxMain.getDynamicObjectCollection("taxorgentry").get(0).get("entry_taxationsys"));
        // the conversion takes the taxpayer of the taxation system with id 1
        save("bd_taxationsys", "id", 1L, "number", "002");
        // The taxation system with id 1 carries the taxpayer and social code that C1 expects as
        // mfrname and mfrtaxid on the pushed rows.
        addRow(taxMain, "taxorgentry", "entry_taxationsys", 1L, "entry_status", "1", "entry_taxpayer", "Org Ltd",
                "entry_unifiedsocialcode", "91100");
        save(taxMain);
        save("bd_material", "id", MATERIAL, "number", "M500", "name", "Liquor");
        // Name and specs come back as product and spec on the pushed approval row.
        price = save("tcct_liquor_taxationprice", "name", "Liquor 500ml", "specs", "500ml", "taxorg", ORG,
                "startsaledate", date("2023-01-01")).getLong("id");
        // Status "C" matters: the approval's monitor picker offers this bill, while a status "A"
        // bill of the same org is left out.
        monitor = newRecord("tcct_pricemonitorbill", "org", ORG, "billno", "PM-1", "billstatus", "C", "type", "0",
                "salesmonth", date("2024-03-01"));
        // Pushed as approval row 0, with saleprice 130 and pricing type B.
        addRow(monitor, "newproductentity", "n_salesmonth", date("2024-03-01"), "n_pricingresult", "1",
                "n_pricingtype", "B", "n_material", MATERIAL, "n_taxationprice", price,
                "n_factoryprice", new BigDecimal("100"), "n_salesprice", new BigDecimal("130"));
        // Result "0", so this row is left out of the push.
        addRow(monitor, "newproductentity", "n_salesmonth", date("2024-03-01"), "n_pricingresult", "0",
                "n_material", MATERIAL, "n_taxationprice", price);
        // March row with result "1", pushed as approval row 1 with pricing type D.
        addRow(monitor, "verifiedentry", "o_salesmonth", date("2024-03-01"), "o_pricingresult", "1",
                "o_pricingtype", "D", "o_material", MATERIAL, "o_taxationprice", price);
        // Same material and result but February, outside the bill's March salesmonth, so C1 still
        // sees only two pushed rows.
        addRow(monitor, "verifiedentry", "o_salesmonth", date("2024-02-01"), "o_pricingresult", "1",
                "o_pricingtype", "D", "o_material", MATERIAL, "o_taxationprice", price);
        save(monitor);
    }

    /**
     * Saves an audited approval with applydate 2024-04-10; cancelApplication relies on that date
     * to show which bills were left untouched.
     */
    private DynamicObject approval(long org, String billNo, String progrees) {
        return save("tcct_liquorpriceapproval", "org", org, "billno", billNo, "progrees", progrees,
                "billstatus", "C", "applydate", date("2024-04-10"));
    }

    /**
     * Reloads by pk and entity name, so assertions see what the operations stored and not the
     * test's in-memory copy.
     */
    private static DynamicObject load(DynamicObject record) {
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), record.getDataEntityType().getName());
    }

    /** C1: the push from the monitor bill list makes an approval from the month's rows with result "1". */
    @Test
    void pushMonitorBillToApproval() {
        ListView list = ListView.openList("tcct_pricemonitorbill", null);
        list.selectRows(monitor.getPkValue());
        // The push runs from the list on the single selected monitor bill.
        OperationResult result = list.invokeOperation("pushresult");

        assertTrue(result.isSuccess());
        // The first success pk is the id of the approval the push created.
        DynamicObject approval = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "tcct_liquorpriceapproval");
        assertEquals(ORG, approval.getLong("org.id"));
        assertEquals("PM-1", approval.getString("sourcenumber"));
        // A pushed approval starts with progrees "0"; applying it later sets "1".
        assertEquals("0", approval.getString("progrees"));
        DynamicObjectCollection rows = approval.getDynamicObjectCollection("entryentity");
        // New-product rows come before verified rows, each tagged with the name of the entry it
        // came from.
        assertEquals(List.of("newproductentity", "verifiedentry"),
                rows.stream().map(row -> row.getString("entrytype")).collect(Collectors.toList()));
        DynamicObject row = rows.get(0);
        assertEquals("Liquor 500ml", row.getString("product"));
        assertEquals("500ml", row.getString("spec"));
        assertEquals("Org Ltd", row.getString("mfrname"));
        assertEquals("91100", row.getString("mfrtaxid"));
        assertEquals(0, new BigDecimal("130").compareTo(row.getBigDecimal("saleprice")));
        // The price start date is the first day of the month after the monitor's salesmonth:
        // 2024-03-01 gives 2024-04-01.
        assertEquals(date("2024-04-01"), row.getDate("pricestartdate"));
        // srcid links each row back to the monitor bill it came from.
        assertEquals(monitor.getLong("id"), row.getLong("srcid"));
        assertEquals(price, row.getLong("taxationprice.id"));
        assertEquals("D", rows.get(1).getString("pricingtype"));
    }

    /**
     * Selecting two monitor bills stops the push before it runs: the operation returns null, an
     * error asks for a single selection, and no approval is stored.
     */
    @Test
    void pushOfTwoMonitorBillsIsRefused() {
        DynamicObject second = save("tcct_pricemonitorbill", "org", ORG, "billno", "PM-2", "billstatus", "C",
                "salesmonth", date("2024-02-01"));
        ListView list = ListView.openList("tcct_pricemonitorbill", null);
        list.selectRows(monitor.getPkValue(), second.getPkValue());

        assertNull(list.invokeOperation("pushresult"));
        assertEquals(List.of("仅支持选择一条数据进行操作，请重新选择。"), list.getMessages("error"));
        // An empty filter array queries every approval, so an empty result proves nothing was
        // saved.
        assertTrue(QueryServiceHelper.query("tcct_liquorpriceapproval", "id", new QFilter[0]).isEmpty());
    }

    /** C2: a click on sourcenumber draws monitor bills into the approval. */
    @Test
    void approvalDrawsFromMonitorBill() {
        FormView bill = FormView.openForm("tcct_liquorpriceapproval", null, null);
        bill.getModel().setValue("org", ORG);
        // Clicking sourcenumber on an approval with an org opens the monitor bill list as a
        // picker.
        bill.click("sourcenumber");

        ListView picker = (ListView) bill.getLastShownForm();
        assertEquals("tcct_pricemonitorbill", picker.getEntityId());
        picker.selectRows(monitor.getPkValue());
        // Returning the selection fills entryentity with the same two result-"1" rows the push
        // would make and writes the bill number into sourcenumber.
        picker.returnSelectedRows();
        DynamicObjectCollection rows = bill.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        assertEquals(MATERIAL, rows.get(0).getLong("material.id"));
        assertEquals("PM-1", bill.getModel().getValue("sourcenumber"));
    }

    /**
     * An approval saved directly with a sourcenumber but no source link keeps sourcenumber
     * editable. The pushed approval in the last test has it locked.
     */
    @Test
    void approvalLocksAndChecksItsFields() {
        DynamicObject typed = save("tcct_liquorpriceapproval", "org", ORG, "sourcenumber", "PM-9", "progrees", "1",
                "pricingstatus", "0");
        FormView bill = FormView.openForm("tcct_liquorpriceapproval", typed.getPkValue(), null);
        assertTrue(bill.getEnabled("sourcenumber"));
        // Although the record was saved with pricingstatus "0", the form reads "1" after progrees
        // changes.
        bill.getModel().setValue("progrees", "0");
        assertEquals("1", bill.getModel().getValue("pricingstatus"));

        // the consumption-tax card check on billno
        bill.getModel().setValue("billno", "AP-1");
        assertTrue(bill.getMessages("error").isEmpty());
        // Switching to OTHER_ORG and setting billno again triggers the card check, which fails and
        // names the org.
        bill.getModel().setValue("org", OTHER_ORG);
        bill.getModel().setValue("billno", "AP-2");
        assertEquals(List.of("当前税务组织“No card”的税种消费税卡片未启用"), bill.getMessages("error"));

        // the pickers: monitor bills need an org and list only its audited bills
        FormView empty = FormView.openForm("tcct_liquorpriceapproval", null, null);
        // Without an org the monitor picker is not opened: f7 returns null and an error asks for
        // the org first.
        assertNull(empty.f7("pricemonitorbill"));
        assertEquals(List.of("请先选择税务组织。"), empty.getMessages("error"));
        // A status "A" bill of ORG and a status "C" bill of OTHER_ORG; neither may be offered,
        // which leaves only PM-1.
        save("tcct_pricemonitorbill", "org", ORG, "billno", "PM-A", "billstatus", "A");
        save("tcct_pricemonitorbill", "org", OTHER_ORG, "billno", "PM-O", "billstatus", "C");
        empty.getModel().setValue("org", ORG);
        ListShowParameter picker = empty.f7("pricemonitorbill");
        // Runs the picker's own filters as a query to see which bills they admit.
        DynamicObjectCollection offered = QueryServiceHelper.query("tcct_pricemonitorbill", "billno",
                picker.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
        assertEquals(List.of("PM-1"), offered.stream().map(row -> row.getString("billno")).collect(Collectors.toList()));
        // Only checks that the org picker carries some filter, not what the filter is.
        assertFalse(empty.f7("org").getListFilterParameter().getQFilters().isEmpty());
    }

    /** C3: apply on the bill asks for the date and marks the bill applied. */
    @Test
    void applyOnTheBill() {
        DynamicObject approval = approval(ORG, "AP-1", "0");
        FormView bill = FormView.openForm("tcct_liquorpriceapproval", approval.getPkValue(), null);
        // Apply does not change the bill directly; it opens a dialog that asks for the apply date.
        bill.invokeOperation("apply");
        FormView dialog = bill.getLastShownForm();
        assertEquals("tcct_applydateconfirm", dialog.getEntityId());

        // Confirming without a date gives an error and keeps the dialog open.
        dialog.invokeOperation("do");
        assertEquals(List.of("申请日期不能为空。"), dialog.getMessages("error"));
        assertFalse(dialog.isClosed());

        // With a date, confirming closes the dialog, stores progrees "1" and replaces the
        // applydate (2024-04-10 becomes 2024-05-06), refreshes the open bill's model and shows a
        // tip.
        dialog.getModel().setValue("datefield", date("2024-05-06"));
        dialog.invokeOperation("do");
        assertTrue(dialog.isClosed());
        DynamicObject stored = load(approval);
        assertEquals("1", stored.getString("progrees"));
        assertEquals(date("2024-05-06"), stored.getDate("applydate"));
        assertEquals("1", bill.getModel().getValue("progrees"));
        assertEquals(List.of("标记申请状态成功。"), bill.getMessages("tip"));
    }

    @Test
    void applyOnTheList() {
        DynamicObject first = approval(ORG, "AP-1", "0");
        DynamicObject second = approval(ORG, "AP-2", "0");
        ListView list = ListView.openList("tcct_liquorpriceapproval", null);
        list.selectRows(first.getPkValue(), second.getPkValue());
        // On the list, one dialog date is applied to every selected approval.
        list.invokeOperation("apply");
        FormView dialog = list.getLastShownForm();
        dialog.getModel().setValue("datefield", date("2024-05-06"));
        dialog.invokeOperation("do");

        for (DynamicObject approval : new DynamicObject[]{first, second}) {
            assertEquals("1", load(approval).getString("progrees"));
            assertEquals(date("2024-05-06"), load(approval).getDate("applydate"));
        }
        assertEquals(List.of("标记申请状态成功。"), list.getMessages("tip"));
    }

    /** C4: cancel application passes only applied bills, resets their progress and clears the date. */
    @Test
    void cancelApplication() {
        DynamicObject applied = approval(ORG, "AP-1", "1");
        DynamicObject priced = approval(ORG, "AP-2", "2");
        DynamicObject fresh = approval(ORG, "AP-3", "0");
        ListView list = ListView.openList("tcct_liquorpriceapproval", null);
        list.selectRows(applied.getPkValue(), priced.getPkValue(), fresh.getPkValue());
        // Unapply covers three bills in progress states "1", "2" and "0". The result fails with
        // one message for the priced bill and one for the bill not yet applied. The applied bill
        // is still reset.
        OperationResult result = list.invokeOperation("unapply");

        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("“核价状态”=“已核价”的数据不支持撤销申请状态。"));
        assertTrue(result.getMessage().contains("仅支持对“申请进度”=“已申请”的单据执行此操作 ，选中的数据不符合条件。"));
        assertEquals("0", load(applied).getString("progrees"));
        // Cancelling clears the apply date as well as resetting progress to "0".
        assertNull(load(applied).getDate("applydate"));
        assertEquals("2", load(priced).getString("progrees"));
        // The bill that was not yet applied keeps its seeded 2024-04-10, so it was not touched.
        assertEquals(date("2024-04-10"), load(fresh).getDate("applydate"));
    }

    /** C5: the number of a pricing result is picked among the org's approvals. */
    @Test
    void pricingResultPicksApprovalNumber() {
        approval(ORG, "AP-1", "1");
        // Approval of the other org; the selection dialog must not list it.
        approval(OTHER_ORG, "AP-9", "1");
        FormView bill = FormView.openForm("tcct_liquo_pricingresult", null, null);
        // Clicking number before an org is chosen shows only a tip and opens no form.
        bill.click("number");
        assertEquals(List.of("请先选择税务组织。"), bill.getMessages("tip"));
        assertTrue(bill.getShownForms().isEmpty());

        bill.getModel().setValue("org", ORG);
        bill.click("number");
        FormView dialog = bill.getLastShownForm();
        assertEquals("tcct_liquo_priceapprsel", dialog.getEntityId());
        // The dialog gets the org id as the string custom parameter orgid, and its list is
        // filtered by it.
        assertEquals(String.valueOf(ORG), dialog.getFormShowParameter().getCustomParam("orgid"));
        BillList approvals = dialog.getControl("billlistap");
        assertEquals(1, approvals.getRows().size());
        // Confirming with no row selected shows a tip and leaves the dialog open.
        dialog.click("btnok");
        assertEquals(List.of("请选择一条记录。"), dialog.getMessages("tip"));

        approvals.selectRows(approvals.getRows().get(0).getPkValue());
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        // The billno of the chosen approval becomes the result's number.
        assertEquals("AP-1", bill.getModel().getValue("number"));
    }

    @Test
    void pricingResultLocksAndChecksItsFields() {
        // On a new pricing result both startdate and org are editable.
        FormView fresh = FormView.openForm("tcct_liquo_pricingresult", null, null);
        assertTrue(fresh.getEnabled("startdate"));
        assertTrue(fresh.getEnabled("org"));
        // Saved with a sourceid but no startdate: the org is locked and startdate stays editable.
        // The pushed result in the last test has both locked.
        DynamicObject undated = save("tcct_liquo_pricingresult", "org", ORG, "sourceid", 123456L);
        FormView bill = FormView.openForm("tcct_liquo_pricingresult", undated.getPkValue(), null);
        assertTrue(bill.getEnabled("startdate"));
        assertFalse(bill.getEnabled("org"));

        // Setting billno under an org without a card gives the same card error as on the approval.
        fresh.getModel().setValue("org", OTHER_ORG);
        fresh.getModel().setValue("billno", "PR-1");
        assertEquals(List.of("当前税务组织“No card”的税种消费税卡片未启用"), fresh.getMessages("error"));
        assertFalse(fresh.f7("org").getListFilterParameter().getQFilters().isEmpty());
    }

    /** C6: the audit closes the last history row of each taxation price and appends the new one. */
    @Test
    void auditWritesTaxationPriceHistory() {
        // A price with one open history row starting 2023-06-01; the audit must close it.
        DynamicObject verified = newRecord("tcct_liquor_taxationprice", "name", "Verified", "taxorg", ORG);
        addRow(verified, "taxverifiedentry", "mintaxationamount", new BigDecimal("80"),
                "startexecutedate", date("2023-06-01"));
        save(verified);
        // startdate and approvaldate of the result are copied into each new history row as
        // applydate and approveddate.
        DynamicObject result = newRecord("tcct_liquo_pricingresult", "org", ORG, "billno", "PR-1", "billstatus", "A",
                "startdate", date("2024-05-01"), "approvaldate", date("2024-05-20"));
        // New start 2024-07-01, so the open row is closed the day before, on 2024-06-30.
        addRow(result, "entryentity", "taxationprice", verified.getLong("id"), "pricestartdate", date("2024-07-01"),
                "amount", new BigDecimal("123.45"));
        // The seeded price has no history, so the audit only adds one open row.
        addRow(result, "entryentity", "taxationprice", price, "pricestartdate", date("2024-08-01"),
                "amount", new BigDecimal("99"));
        save(result);

        FormView bill = FormView.openForm("tcct_liquo_pricingresult", result.getPkValue(), null);
        // The audit sets billstatus to "C", which the next line checks on the open form.
        assertTrue(bill.invokeOperation("audit").isSuccess());

        assertEquals("C", bill.getModel().getValue("billstatus"));
        DynamicObjectCollection history = load(verified).getDynamicObjectCollection("taxverifiedentry");
        assertEquals(2, history.size());
        assertEquals(date("2024-06-30"), history.get(0).getDate("endexecutedate"));
        DynamicObject added = history.get(1);
        assertNull(added.getDate("endexecutedate"));
        assertEquals(date("2024-07-01"), added.getDate("startexecutedate"));
        assertEquals(0, new BigDecimal("123.45").compareTo(added.getBigDecimal("mintaxationamount")));
        assertEquals(date("2024-05-01"), added.getDate("applydate"));
        assertEquals(date("2024-05-20"), added.getDate("approveddate"));
        // Rows written by the audit get sourcetype "1" and point back to the result by number and
        // id.
        assertEquals("1", added.getString("sourcetype"));
        assertEquals("PR-1", added.getString("sourcenumber"));
        assertEquals(result.getLong("id"), added.getLong("sourceid"));
        // a price without history gets its first, open row
        DynamicObjectCollection first = BusinessDataServiceHelper.loadSingle(price, "tcct_liquor_taxationprice")
                .getDynamicObjectCollection("taxverifiedentry");
        assertEquals(1, first.size());
        assertNull(first.get(0).getDate("endexecutedate"));
        assertEquals(date("2024-08-01"), first.get(0).getDate("startexecutedate"));
    }

    /** C5-C7: a pushed and applied approval pushed on to a pricing result, which is locked, audited and written back. */
    @Test
    void pushedApprovalToAuditedPricingResult() {
        ListView monitors = ListView.openList("tcct_pricemonitorbill", null);
        monitors.selectRows(monitor.getPkValue());
        // Pushes the monitor bill and keeps the pk of the approval it created.
        Object approvalPk = monitors.invokeOperation("pushresult").getSuccessPkIds().get(0);
        FormView approval = FormView.openForm("tcct_liquorpriceapproval", approvalPk, null);
        // The pushed approval has sourcenumber locked and pricingstatus "1".
        assertFalse(approval.getEnabled("sourcenumber"));
        assertEquals("1", approval.getModel().getValue("pricingstatus"));
        // The billno set here is the number the pricing result carries later.
        approval.getModel().setValue("billno", "AP-1");
        assertTrue(approval.invokeOperation("save").isSuccess());
        approval.invokeOperation("apply");
        // The apply date chosen here becomes the startdate of the pricing result.
        approval.getLastShownForm().getModel().setValue("datefield", date("2024-04-10"));
        approval.getLastShownForm().invokeOperation("do");

        ListView list = ListView.openList("tcct_liquorpriceapproval", null);
        list.selectRows(approvalPk);
        // The same pushresult operation on the approval list builds a pricing result from the
        // applied approval.
        OperationResult result = list.invokeOperation("pushresult");
        assertTrue(result.isSuccess());
        FormView bill = FormView.openForm("tcct_liquo_pricingresult", result.getSuccessPkIds().get(0), null);
        IDataModel model = bill.getModel();
        assertEquals("AP-1", model.getValue("number"));
        assertEquals(date("2024-04-10"), model.getValue("startdate"));
        // A pushed result has both startdate and org locked.
        assertFalse(bill.getEnabled("startdate"));
        assertFalse(bill.getEnabled("org"));
        // Both rows come from the two pushed monitor rows and so name the same taxation price.
        assertEquals(2, model.getEntryRowCount("entryentity"));
        model.setValue("approvaldate", date("2024-05-20"));
        model.setValue("amount", new BigDecimal("120"), 0);
        // The amount of the second row, 125, is the one expected in the price history.
        model.setValue("amount", new BigDecimal("125"), 1);
        assertTrue(bill.invokeOperation("save").isSuccess());
        assertTrue(bill.invokeOperation("audit").isSuccess());

        DynamicObjectCollection history = BusinessDataServiceHelper.loadSingle(price, "tcct_liquor_taxationprice")
                .getDynamicObjectCollection("taxverifiedentry");
        // both rows name the same price: the last one is written
        assertEquals(1, history.size());
        assertEquals(0, new BigDecimal("125").compareTo(history.get(0).getBigDecimal("mintaxationamount")));
        // The history start comes from the row's pricestartdate, 2024-04-01, set by the first
        // push.
        assertEquals(date("2024-04-01"), history.get(0).getDate("startexecutedate"));
        assertEquals(date("2024-04-10"), history.get(0).getDate("applydate"));
        assertEquals(date("2024-05-20"), history.get(0).getDate("approveddate"));
        assertEquals("AP-1", history.get(0).getString("sourcenumber"));
        // the write-back saves the approval again as it stands
        assertEquals("1", BusinessDataServiceHelper.loadSingle(approvalPk, "tcct_liquorpriceapproval").getString("progrees"));
    }
}
