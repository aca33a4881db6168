/*
 * Drives the consumption-tax draft through the draft host's calls: fetching dynamic rows from
 * rules, parsing the template, saving, and building initial parameters. The seed gives org 100 a
 * monthly tax main, a liquor tax item taxed by amount and quantity, a tdm_sale source with sold,
 * bought and used rows, a sale rule and a purchased-stock rule over that source, and an empty
 * March 2024 draft. Tests usually confirm the period's policy in a form view first, then read
 * cells by dynamic-row key and field.
 */
package kd.taxc.tcct.business.draft.report;

import static kd.taxc.tcct.TestData.addRow;
import static kd.taxc.tcct.TestData.date;
import static kd.taxc.tcct.TestData.newRecord;
import static kd.taxc.tcct.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.DeclareReportHost;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxDeclareSaveDataDto;
import kd.taxc.bdtaxr.common.refactor.formula.model.SheetCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.SheetVo;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.tcct.TestData;

/** G2-G5: the draft's dynamic rows, template, save and initial parameters, as the draft host calls them. */
class DraftReportTest {

    static final long ORG = 100L;
    static final long BRANCH = 101L;
    /**
     * Dynamic-row keys of the sales detail and purchased-stock detail tables. Cell keys inside
     * them take the form table_dt#table_field.
     */
    static final String XSMX = "xfsdgxsmx_dt#1";
    static final String WGKC = "xfsdgwgkc_dt#1";
    static final String TSD = "tpo_declare_main_tsd";
    /**
     * The March 2024 draft made in the seed. Every request and the stored fetch cells refer to it.
     */
    long draftId;
    /**
     * Set before the rules are built, because rule() copies it into each rule as ysxfp.
     */
    long ysxfp;
    /**
     * Kept so a test can disable the stock rule and save it again.
     */
    DynamicObject wgkcRule;

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Org");
        save("bos_org", "id", ORG, "enable", "1");
        DynamicObject taxMain = TestData.taxMain(ORG);
        taxMain.set("registertype", save("bd_registertype", "number", "110").getLong("id"));
        // The tax main's only xfs item, monthly from 2024-01-01. Rows show its period aysb as
        // jnqx.
        addRow(taxMain, "xfsentity", "xfsstartdate", date("2024-01-01"), "xfsperiod", "aysb");
        save(taxMain);
        // Taxable type 1 taxes both amount and quantity, so rows get the 20% value tax and the 0.5
        // per-unit tax.
        ysxfp = TestData.taxItem("白酒", "1");
        // the rules take amounts and quantities from the sales rows: sold (xs), bought (gj) or used (ly)
        DynamicObject table = save("tctb_datasource", "name", "tdm_sale", "orgfield", "org", "datefield", "bizdate");
        // Two fields of the same source: untaxamount for amounts and quantity for quantities. The
        // rule entries point at these entry records.
        DynamicObject amount = save("tctb_datasource_entry", "datasource", table, "fieldname", "untaxamount",
                "fieldsubname", "tdm_sale");
        DynamicObject qty = save("tctb_datasource_entry", "datasource", table, "fieldname", "quantity",
                "fieldsubname", "tdm_sale");
        // Each condition is a JSON filter on biztype, and a rule entry sums only the matching
        // rows. That is why March sales give 1000 + 500.
        String sold = "[{\"field\":\"biztype\",\"cp\":\"=\",\"value\":\"xs\"}]";
        String bought = "[{\"field\":\"biztype\",\"cp\":\"=\",\"value\":\"gj\"}]";
        String used = "[{\"field\":\"biztype\",\"cp\":\"=\",\"value\":\"ly\"}]";
        DynamicObject saleRule = rule("tcct_sbxrule", "白酒销售", 2210365951034081280L);
        // entryentity fetches the amount and entryentity1 the quantity, both over sold rows.
        addRow(saleRule, "entryentity", "table", table, "amountfield", amount, "conditionjson", sold);
        addRow(saleRule, "entryentity1", "table1", table, "amountfield1", qty, "conditionjson1", sold);
        save(saleRule);
        wgkcRule = rule("tcct_wgkcrule", "外购白酒", 2210366289833181184L);
        addRow(wgkcRule, "entryentity", "table", table, "amountfield", amount, "conditionjson", bought);
        addRow(wgkcRule, "entryentity1", "table1", table, "amountfield1", qty, "conditionjson1", bought);
        // Entries 11 and 12 fetch the amount and quantity used, which feed the deductible cells.
        addRow(wgkcRule, "entryentity11", "table11", table, "amountfield11", amount, "conditionjson11", used);
        addRow(wgkcRule, "entryentity12", "table12", table, "amountfield12", qty, "conditionjson12", used);
        save(wgkcRule);
        sale("xs", "2024-03-05", "1000", "10");
        sale("xs", "2024-03-20", "500", "5");
        // A February sale lies outside March, so March rows leave it out. It appears only in the
        // quarter fetch, as 9000.
        sale("xs", "2024-02-20", "9000", "90");
        sale("gj", "2024-03-10", "400", "4");
        sale("ly", "2024-03-15", "300", "3");
        // No cells: the draft starts empty, and the fetch fills its rows.
        draftId = TestData.declaration(TSD, ORG, "draft_unit_xfs", "2024-03-01", "2024-03-31");
    }

    private DynamicObject rule(String entity, String name, long group) {
        // Every rule is private to the org, enabled, for purpose nssb, and bound to the liquor
        // item.
        return newRecord(entity, "name", name, "group", group, "org", ORG, "ruletype", "private", "enable", true,
                "rulepurpose", "nssb", "ysxfp", ysxfp);
    }

    private static void sale(String type, String day, String amount, String qty) {
        save("tdm_sale", "org", ORG, "biztype", type, "bizdate", date(day), "untaxamount", new BigDecimal(amount),
                "quantity", new BigDecimal(qty));
    }

    /** The draft host opens the policy confirmation of the period (March 2024 by default); the user goes on. */
    private static void confirmPolicy(String... period) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("tcct_unit_draft_policy");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("orgid", String.valueOf(ORG));
        // Either no period strings or exactly two (start and end). Passing only one would throw on
        // period[1].
        parameter.setCustomParam("skssqq", period.length > 0 ? period[0] : "2024-03-01");
        parameter.setCustomParam("skssqz", period.length > 0 ? period[1] : "2024-03-31");
        parameter.setCustomParam("draftpurpose", "nssb");
        // The policy form is opened in edit mode with the org, period and purpose nssb, and handed
        // to the host as the confirmation. Fetches and saves for that period look for it.
        DeclareReportHost.confirmPolicy(FormView.open(parameter));
    }

    /** The draft host's request for a draft of the type and period (March 2024 by default). */
    private DeclareRequestModel request(String type, String... period) {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setId(draftId);
        request.setModelId(2L);
        request.setOrgId(ORG);
        request.setTemplateType(type);
        request.setSkssqq(period.length > 0 ? period[0] : "2024-03-01");
        request.setSkssqz(period.length > 0 ? period[1] : "2024-03-31");
        // The business map's taxPayerType carries the template type itself.
        request.getBusinessMap().put("taxPayerType", type);
        request.getBusinessMap().put("draftpurpose", "nssb");
        request.getExtendParams().put("draftpurpose", "nssb");
        // Tells the host, per dynamic table, which five columns make up a row's identity, such as
        // sssq and ruleid for the sales table.
        Map<String, String> identity = new HashMap<>();
        identity.put(XSMX, "xfsdgxsmx_sssq,xfsdgxsmx_swzz,xfsdgxsmx_ruleid,xfsdgxsmx_hszz,xfsdgxsmx_ywwd");
        identity.put(WGKC, "xfsdgwgkc_sssq,xfsdgwgkc_swzz,xfsdgwgkc_ruleid,xfsdgwgkc_hszz,xfsdgwgkc_ywwd");
        request.getExtendParams().put("identityColumnMap", identity);
        return request;
    }

    private static List<DynamicRowModel> fetch(DeclareRequestModel request) {
        return DeclareReportHost.queryGlobalRows(request);
    }

    private static List<Map<String, String>> rows(List<DynamicRowModel> models, String dynRowNo) {
        // get() throws NoSuchElementException when the table is absent from the result, which
        // fails the test.
        return models.stream().filter(m -> dynRowNo.equals(m.getDynRowNo())).findFirst().get().getRowList();
    }

    private static String sales(List<DynamicRowModel> models, int row, String field) {
        // For example, xse gives the key xfsdgxsmx_dt#xfsdgxsmx_xse.
        return rows(models, XSMX).get(row).get("xfsdgxsmx_dt#xfsdgxsmx_" + field);
    }

    private static String stock(List<DynamicRowModel> models, int row, String field) {
        return rows(models, WGKC).get(row).get("xfsdgwgkc_dt#xfsdgwgkc_" + field);
    }

    private static DynamicObject storedFetch() {
        // Finds the fetch header by id alone, then loads it whole so its summary rows can be
        // edited and saved.
        DynamicObject main = QueryServiceHelper.queryOne("tctb_rulefetch_main", "id", new QFilter[0]);
        return BusinessDataServiceHelper.loadSingle(main.get("id"), "tctb_rulefetch_main");
    }

    // ---- G2 draft rows ----

    @Test
    void fillsTheDraftRowsFromTheRules() {
        confirmPolicy();
        List<DynamicRowModel> rows = fetch(request("draft_unit_xfs"));

        // Two tables come back, sales detail and stock detail, with one March row in the sales
        // table.
        assertEquals(2, rows.size());
        assertEquals(1, rows(rows, XSMX).size());
        assertEquals("2024-03", sales(rows, 0, "sssq"));
        assertEquals("白酒销售", sales(rows, 0, "ywmc"));
        assertEquals("aysb", sales(rows, 0, "jnqx"));
        // March only: 1000 + 500 = 1500 at 20% gives 300. The quantity 10 + 5 = 15 at 0.5 gives
        // 7.50. The row tax is 300 + 7.50 = 307.50.
        assertEquals("1500.00", sales(rows, 0, "xse"));
        assertEquals("0.2000", sales(rows, 0, "blsl"));
        assertEquals("300.00", sales(rows, 0, "cjjsynse"));
        assertEquals("15.0000", sales(rows, 0, "fdxssl"));
        assertEquals("0.50", sales(rows, 0, "desl"));
        assertEquals("7.50", sales(rows, 0, "cljsynse"));
        assertEquals("307.50", sales(rows, 0, "ynse"));
        // Bought rows give the purchase amount 400 and the quantity 4.
        assertEquals("400.00", stock(rows, 0, "cjjs2bqgjysxfpmj"));
        assertEquals("4.00", stock(rows, 0, "cljs9bqwgysxfpsl"));
        // deductible: what was used times the rate, by value (300 x 20%) and by quantity (3 x 0.5)
        assertEquals("300.00", stock(rows, 0, "cjjs3bqlyzykcwgysxfpmj"));
        assertEquals("60.00", stock(rows, 0, "cjjs736bqzykcwgysxfpynsk"));
        assertEquals("1.50", stock(rows, 0, "cljs15bqzykcdwgysxfpynsk"));
        // The total deductible adds the value part and the quantity part: 60 + 1.50 = 61.50.
        assertEquals("61.50", stock(rows, 0, "bqzykcdwgysxfpynsk16"));
        // what was fetched is kept per cell for the draft
        DynamicObject cell = QueryServiceHelper.queryOne("tctb_rulefetch_cell", "amount",
                new QFilter[]{new QFilter("draftid", "=", draftId), new QFilter("reportitem", "=", "xfsdgxsmx_dt#1#xfsdgxsmx_xse")});
        // The stored amount is the raw sum, compared by value because its scale may differ from
        // the formatted 1500.00.
        assertEquals(0, new BigDecimal("1500").compareTo(cell.getBigDecimal("amount")));
    }

    @Test
    void openingStockStoredAdjustmentsAndMonthsOfAQuarter() {
        // the previous month's draft closed with 100 of stock for the same row
        String row = "xfsdgwgkc_dt#1#xfsdgwgkc_";
        // February's row uses the same swzz, item, hszz and ywwd values and closes
        // cjjs51234qmkcwgysxfpmj at 100. March reads that as its opening cjjs1qckcwgysxfpmj.
        TestData.declaration(TSD, ORG, "draft_unit_xfs", "2024-02-01", "2024-02-29", row + "swzz", "100",
                row + "ywmc", "外购白酒", row + "ysxfspmc", String.valueOf(ysxfp), row + "hszz", "0", row + "ywwd", "0",
                row + "cjjs51234qmkcwgysxfpmj", "100");
        confirmPolicy();
        List<DynamicRowModel> rows = fetch(request("draft_unit_xfs"));
        assertEquals("100", stock(rows, 0, "cjjs1qckcwgysxfpmj"));
        // The opening stock leaves the deductible at 60, which still comes from the 300 used.
        assertEquals("60.00", stock(rows, 0, "cjjs736bqzykcwgysxfpynsk"));

        // the user adjusted the sales amount by 100; fetching again keeps the adjustment
        DynamicObject main = storedFetch();
        main.getDynamicObjectCollection("summaryentity").stream()
                .filter(r -> r.getString("reportitem").endsWith("#xfsdgxsmx_xse"))
                .forEach(r -> r.set("adjustamount", new BigDecimal("100")));
        save(main);
        DeclareRequestModel again = request("draft_unit_xfs");
        // With customEvent regetdata the rows are fetched again and the stored adjustment is
        // added: 1500 + 100 = 1600, and 20% of that is 320.
        again.getExtendParams().put("customEvent", "regetdata");
        rows = fetch(again);
        assertEquals("1600.00", sales(rows, 0, "xse"));
        assertEquals("320.00", sales(rows, 0, "cjjsynse"));
        // The new fetch keeps the adjustment on the stored summary row instead of clearing it.
        assertTrue(storedFetch().getDynamicObjectCollection("summaryentity").stream()
                .anyMatch(r -> r.getString("reportitem").endsWith("#xfsdgxsmx_xse")
                        && r.getBigDecimal("adjustamount").compareTo(new BigDecimal("100")) == 0));

        // a quarter gives one row per month, in month order
        confirmPolicy("2024-01-01", "2024-03-31");
        rows = fetch(request("draft_unit_xfs", "2024-01-01", "2024-03-31"));
        assertEquals(3, rows(rows, XSMX).size());
        // January had no sales, so it shows 0.00. February's 9000 and March's 1500 fill the second
        // and third rows.
        assertEquals("2024-01", sales(rows, 0, "sssq"));
        assertEquals("0.00", sales(rows, 0, "xse"));
        assertEquals("9000.00", sales(rows, 1, "xse"));
        assertEquals("1500.00", sales(rows, 2, "xse"));
    }

    @Test
    void summaryDeclarationDimensionPlanAndMissingPolicy() {
        // a summary declaration: rows carry the org's level and way, and the apportionment rows follow
        DynamicObject group = newRecord("tctb_org_group_latest", "org", ORG, "taxtype", "xfs",
                "startdate", date("2024-01-01"), "summaryway", "2");
        // The org group puts the head org at level 1 and the branch at level 2, uses summary way
        // 2, and gives a 60 share to the head org only.
        addRow(group, "orgrow", "orgid", ORG, "level", "1", "levelname", "总机构", "declaration", "1");
        addRow(group, "orgrow", "orgid", BRANCH, "level", "2", "levelname", "分支机构", "declaration", "2");
        addRow(group, "xfsentryentity", "xfsorg", ORG, "xfsbl", new BigDecimal("60"));
        save(group);
        confirmPolicy();
        // The summary type adds a third table, the apportionment list, next to sales and stock.
        List<DynamicRowModel> rows = fetch(request("draft_unit_xfs_hz"));
        assertEquals(3, rows.size());
        assertEquals("总机构", sales(rows, 0, "cj"));
        assertEquals("1500.00", sales(rows, 0, "xse"));
        List<Map<String, String>> apportion = rows(rows, "xfssefpzlb_dt#1");
        assertEquals(2, apportion.size());
        // The apportionment rows follow the group's orgs. The head org gets its 60; the branch has
        // no share row, so it gets 0 with the group's way 2.
        assertEquals("60", apportion.get(0).get("xfssefpzlb_dt#xfssefpzlb_fpbl"));
        assertEquals("101", apportion.get(1).get("xfssefpzlb_dt#xfssefpzlb_zzbm"));
        assertEquals("2", apportion.get(1).get("xfssefpzlb_dt#xfssefpzlb_hzfs"));
        assertEquals("0", apportion.get(1).get("xfssefpzlb_dt#xfssefpzlb_fpbl"));

        // a tax-calculation plan by business dimension: amounts grouped by accounting org
        DynamicObject planRule = save("tctb_provision_rule", "provisiondimension", "accountorg,businessdimension");
        DynamicObject plan = newRecord("tctb_provision_shareplan", "taxcategory", 1L, "taxsystem", 1L,
                "startdate", date("2024-01-01"), "js", true);
        addRow(plan, "orgentity", "org", ORG);
        addRow(plan, "ruleentity", "rule", planRule);
        save(plan);
        // Deleting the org group ends the summary setup, so the plan decides the grouping. The
        // policy is confirmed again after the change.
        DeleteServiceHelper.delete("tctb_org_group_latest", new Object[]{group.getPkValue()});
        confirmPolicy();
        rows = fetch(request("draft_unit_xfs"));
        // Rows now carry hszz 100 and the plan id, and the amount stays at 1500.
        assertEquals("100", sales(rows, 0, "hszz"));
        assertEquals(plan.getString("id"), sales(rows, 0, "taxplanid"));
        assertEquals("1500.00", sales(rows, 0, "xse"));

        // no confirmed policy handed in: the fetch fails; an unknown template type: no rows
        assertThrows(KDBizException.class, () -> fetch(request("tcct_sjjt")));
        assertTrue(fetch(request("xfsjfj")).isEmpty());
    }

    // ---- G3 draft template ----

    @Test
    void templateHidesSheetsWithoutRulesAndLocksUnusedCells() {
        confirmPolicy();
        // Disabling the stock rule after confirming leaves only the sales rule, so the stock sheet
        // turns invisible.
        wgkcRule.set("enable", false);
        save(wgkcRule);
        SheetCollectionVo sheets = new SheetCollectionVo(Arrays.asList(new SheetVo("XFSDG_XSMX", "销售明细"),
                new SheetVo("XFSDG_WGKCMX", "外购库存明细")));
        // loadSheets sets visibility on the given SheetVo objects in place.
        DeclareReportHost.loadSheets(request("draft_unit_xfs"), sheets);
        assertEquals(Boolean.TRUE, sheets.getSheetVos().get(0).getVisiable());
        assertEquals(Boolean.FALSE, sheets.getSheetVos().get(1).getVisiable());

        // row 1 is taxed by quantity only (2), row 2 by value only (3); the stock row by value only
        TemplateVo template = new TemplateVo();
        template.setDynamicRow(new HashMap<>());
        // Each table maps to a list of rows, and each row is a list of cells. Sales row 1 holds
        // xse then desl; row 2 holds xse then fdxssl.
        template.getDynamicRow().put(XSMX, Arrays.asList(cells("xfsdgxsmx_dt#1#xfsdgxsmx_", "xse", "desl"),
                cells("xfsdgxsmx_dt#2#xfsdgxsmx_", "xse", "fdxssl")));
        template.getDynamicRow().put(WGKC, Arrays.asList(cells("xfsdgwgkc_dt#1#xfsdgwgkc_", "cjjs1qckcwgysxfpmj",
                "cljs8qckcwgysxfpsl")));
        DeclareResponseModel data = new DeclareResponseModel();
        // The response has one row map per template row: two for sales and one for stock.
        data.setDynRowList(Arrays.asList(new DynamicRowModel(XSMX, Arrays.asList(new HashMap<>(), new HashMap<>())),
                new DynamicRowModel(WGKC, Arrays.asList(new HashMap<>()))));
        Map<String, String> showData = new HashMap<>();
        // jslx decides which cells lock. 2 locks value cells such as xse; 3 locks quantity cells
        // such as fdxssl and cljs8qckcwgysxfpsl.
        showData.put("xfsdgxsmx_dt#1#xfsdgxsmx_jslx", "2");
        showData.put("xfsdgxsmx_dt#2#xfsdgxsmx_jslx", "3");
        showData.put("xfsdgwgkc_dt#1#xfsdgwgkc_jslx", "3");
        DeclareReportHost.parseTemplate(template, request("draft_unit_xfs"), data, showData);

        // A locked cell shows --, gets horizontal alignment 1 and cell type 1, and has its entity
        // id cleared to null.
        Cell xse = template.getDynamicRow().get(XSMX).get(0).get(0);
        assertTrue(xse.getStyle().isLocked());
        assertEquals("--", xse.getText());
        assertEquals(1, xse.getStyle().gethAlign());
        assertEquals("1", xse.getFormulaVo().getCellType());
        assertNull(xse.getEntityId());
        assertFalse(template.getDynamicRow().get(XSMX).get(0).get(1).getStyle().isLocked());
        assertFalse(template.getDynamicRow().get(XSMX).get(1).get(0).getStyle().isLocked());
        assertTrue(template.getDynamicRow().get(XSMX).get(1).get(1).getStyle().isLocked());
        assertEquals("--", template.getDynamicRow().get(XSMX).get(1).get(1).getText());
        assertFalse(template.getDynamicRow().get(WGKC).get(0).get(0).getStyle().isLocked());
        assertTrue(template.getDynamicRow().get(WGKC).get(0).get(1).getStyle().isLocked());
    }

    private static List<Cell> cells(String prefix, String... fields) {
        List<Cell> cells = new ArrayList<>();
        for (String field : fields) {
            // Every cell starts with the draft detail entity id, so clearing it on locked cells
            // can be observed.
            Cell cell = new Cell(prefix + field);
            cell.setEntityId("tpo_declare_detail_tsd");
            cells.add(cell);
        }
        return cells;
    }

    // ---- G4 draft save ----

    /** The draft host's save data of the draft of the type and period (March 2024 by default). */
    private static TaxDeclareSaveDataDto saveData(long id, String type, String... period) {
        TaxDeclareSaveDataDto dto = new TaxDeclareSaveDataDto();
        dto.setId(id);
        dto.setOrgId(ORG);
        dto.setTemplateType(type);
        dto.setSkssqq(period.length > 0 ? period[0] : "2024-03-01");
        dto.setSkssqz(period.length > 0 ? period[1] : "2024-03-31");
        return dto;
    }

    private static void assertAmount(String expected, DynamicObject row, String field) {
        // compareTo makes the stored scale irrelevant. The failure message shows the field and the
        // stored value.
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field + " " + row.get(field));
    }

    @Test
    void savingTheDraftKeepsThePolicyAndItsTaxRows() {
        // Cell values are given as strings, a BigDecimal and a double, and the save reads all
        // three forms.
        Map<String, Object> cells = new HashMap<>();
        cells.put("sejszlb_xfs_1bqynse#sejszlb_se", "307.50");
        cells.put("sejszlb_xfs_6bqsjkcse#sejszlb_se", "80.00");
        cells.put("sejszlb_xfs_91268bqybtse#sejszlb_se", "227.50");
        cells.put("sejszlb_cswhjss_16bqybtse#sejszlb_se", new BigDecimal("15.93"));
        cells.put("sejszlb_jyffj_16bqybtse#sejszlb_se", 6.83);
        confirmPolicy();
        // Saving after confirmation stores the policy against the draft and writes the tax rows.
        DeclareReportHost.save(saveData(draftId, "draft_unit_xfs"), cells);

        DynamicObject stored = BusinessDataServiceHelper.loadSingle("tcct_unit_draft_policy", "id,declaretype,org",
                new QFilter[]{new QFilter("draftid", "=", draftId)});
        assertEquals("1", stored.getString("declaretype"));
        assertEquals(ORG, ((DynamicObject) stored.get("org")).getLong("id"));
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(draftId, "tpo_declare_main_tsd");
        // Saving sets the draft status to 2.
        assertEquals("2", draft.getString("status"));
        // 307.50 payable less 80 deducted gives 227.50. Adding 15.93 and 6.83 gives the total
        // 250.26.
        assertAmount("250.26", draft, "hjybtse");
        DynamicObjectCollection taxes = draft.getDynamicObjectCollection("entryentity");
        // There are always four tax rows. The fourth has no cell given, so it holds 0 and ends on
        // the period end.
        assertEquals(4, taxes.size());
        assertEquals(1L, taxes.get(0).getLong("etaxcategory"));
        assertAmount("307.5", taxes.get(0), "eynse");
        assertAmount("80", taxes.get(0), "ekce");
        assertAmount("15.93", taxes.get(1), "ebqybtse");
        assertAmount("0", taxes.get(3), "ebqybtse");
        assertEquals(date("2024-03-31"), taxes.get(3).getDate("enddate"));
    }

    @Test
    void summaryDraftSavesOnlyTheConsumptionTaxRowAgainEachTime() {
        // no policy was confirmed for April
        long hz = TestData.declaration(TSD, ORG, "draft_unit_xfs_hz", "2024-04-01", "2024-04-30");
        // The consumption-tax total is saved as 120 and then as 150, with the city-tax cell
        // present both times.
        Map<String, Object> cells = new HashMap<>();
        cells.put("xfshzzlb_xfs91268bqybtse#xfshzzlb_se", "120");
        cells.put("sejszlb_cswhjss_16bqybtse#sejszlb_se", "15.93");
        DeclareReportHost.save(saveData(hz, "draft_unit_xfs_hz", "2024-04-01", "2024-04-30"), cells);
        cells.put("xfshzzlb_xfs91268bqybtse#xfshzzlb_se", "150");
        DeclareReportHost.save(saveData(hz, "draft_unit_xfs_hz", "2024-04-01", "2024-04-30"), cells);

        DynamicObject draft = BusinessDataServiceHelper.loadSingle(hz, "tpo_declare_main_tsd");
        // The total is 150, not 270 and not 165.93: the second save replaces the first, and the
        // city-tax cell is not counted.
        assertAmount("150", draft, "hjybtse");
        DynamicObjectCollection taxes = draft.getDynamicObjectCollection("entryentity");
        assertEquals(4, taxes.size());
        assertAmount("0", taxes.get(1), "ebqybtse");
        // With no confirmed policy, the save writes no policy record for the draft.
        assertFalse(QueryServiceHelper.exists("tcct_unit_draft_policy", new QFilter[]{new QFilter("draftid", "=", hz)}));
    }

    // ---- G5 draft initial parameters ----

    @Test
    void initialParametersCarryLastPeriodAndPlanDimensions() {
        // A stored February declaration whose xfsqmldse#xfsbqsfe 123.45 comes back as sq_xfsbqsfe
        // for the March draft.
        TestData.declaration("tpo_declare_main_tsc", ORG, "xfsjfj", "2024-02-01", "2024-02-29",
                "xfsqmldse#xfsbqsfe", "123.45");
        // The plan rule names accountorg only, so jsfa_accountorg is 1 and jsfa_businessdimension
        // is 0.
        DynamicObject planRule = save("tctb_provision_rule", "provisiondimension", "accountorg");
        DynamicObject plan = newRecord("tctb_provision_shareplan", "taxcategory", 1L, "taxsystem", 1L,
                "startdate", date("2024-01-01"), "js", true);
        addRow(plan, "orgentity", "org", ORG);
        addRow(plan, "ruleentity", "rule", planRule);
        save(plan);
        Map<String, String> params = DeclareReportHost.initParams(request("draft_unit_xfs"));
        assertEquals("123.45", params.get("sq_xfsbqsfe"));
        assertEquals("1", params.get("jsfa_accountorg"));
        assertEquals("0", params.get("jsfa_businessdimension"));
        assertEquals(String.valueOf(draftId), params.get("xfssbgldg_draftid"));

        // an accrual draft reads accrual plans only, and the summary draft looks for a summary declaration
        DeclareRequestModel accrual = request("draft_unit_xfs_hz");
        // Purpose sjjt replaces nssb in both the business map and the extend params.
        accrual.getBusinessMap().put("draftpurpose", "sjjt");
        accrual.getExtendParams().put("draftpurpose", "sjjt");
        params = DeclareReportHost.initParams(accrual);
        // No previous value is found for the summary accrual draft, and the nssb plan is not read,
        // so accountorg drops to 0.
        assertNull(params.get("sq_xfsbqsfe"));
        assertEquals("0", params.get("jsfa_accountorg"));
    }
}
