/*
 * Opens the policy-confirmation page the way the draft host does: a BillShowParameter carries the
 * org, the March 2024 period, the draft purpose, a deadline and a refresh flag. The tests then
 * check what the page builds on its model and on the rules page it embeds. seed creates two tax
 * orgs whose cards use aysb, one org with no tax main, a tax-rate item, and one private sale rule
 * and one private wgkc rule for ORG. Each test also calls
 * TcctBusinessServiceHelper.getTaxpayerInfo for the same org and period, to check that the lookup
 * the draft host uses yields the same values. Several steps save over earlier data, so the order
 * of saves within a test matters.
 */
package kd.taxc.tcct.formplugin.draft;

import static kd.taxc.tcct.TestData.addRow;
import static kd.taxc.tcct.TestData.date;
import static kd.taxc.tcct.TestData.newRecord;
import static kd.taxc.tcct.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tcct.TcctBusinessServiceHelper;
import kd.taxc.tcct.TestData;

/** G1: the draft's policy confirmation and its rules page, opened as the draft host opens them. */
class PolicyConfirmationTest {

    /**
     * ORG is hard-wired into open(); openFor is the way to open the page for any other org.
     */
    static final long ORG = 100L;
    static final long BRANCH = 101L;
    /**
     * Saved only as an enabled bos_org with no tax main; the first refusal check uses it.
     */
    static final long NO_TAX_MAIN = 102L;
    /**
     * Id of the tax-rate item that both rules store as ysxfp; rule grid rows are compared with it.
     */
    long item;
    long saleRule;
    long wgkcRule;

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        taxOrg(ORG, "aysb");
        taxOrg(BRANCH, "aysb");
        save("bos_org", "id", NO_TAX_MAIN, "enable", "1");
        // Created before the rules, because rule() loads this item to store on each rule.
        item = TestData.taxItem("白酒", "1");
        saleRule = rule("tcct_sbxrule", 2210365951034081280L, ORG);
        // Both rules belong to ORG only; the grouped-org test adds a sale rule for BRANCH.
        wgkcRule = rule("tcct_wgkcrule", 2210366289833181184L, ORG);
    }

    /**
     * Builds an org that the page accepts: a tax org, an enabled bos_org, and a tax main with
     * register type 110, code 9111 followed by the org id, and one consumption-tax row. For
     * example, ORG gets codeandname 9111100, which the first test reads back.
     */
    private static void taxOrg(long org, String period) {
        TestData.taxOrg(org, "Org" + org);
        save("bos_org", "id", org, "enable", "1");
        DynamicObject taxMain = TestData.taxMain(org);
        taxMain.set("registertype", save("bd_registertype", "number", "110").getLong("id"));
        taxMain.set("codeandname", "9111" + org);
        // The row starts on 1 January 2024, so it is in force at the 1 March period start used by
        // every open call.
        addRow(taxMain, "xfsentity", "xfsstartdate", date("2024-01-01"), "xfsperiod", period);
        save(taxMain);
    }

    /** A private rule of the org for tax returns; its taxable item is held as the item record. */
    private long rule(String entity, long group, long org) {
        // The item is loaded as a full record at save time, so item must already be set. The
        // purpose nssb matches the draft purpose that the tax-return opens pass.
        return save(entity, "name", entity + org, "group", group, "org", org, "ruletype", "private", "enable", true,
                "rulepurpose", "nssb", "ysxfp", BusinessDataServiceHelper.loadSingle(item, "tpo_tcct_taxrateentry"))
                .getLong("id");
    }

    /**
     * Always opens for ORG and March 2024 with deadline ajsb; only the pk, status, purpose and
     * refresh vary. refresh is an Object so tests can pass null, the string "true" or
     * Boolean.TRUE, and the page treats the string and the Boolean differently.
     */
    private static FormView open(Object pk, OperationStatus status, String purpose, Object refresh) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("tcct_unit_draft_policy");
        parameter.setPkId(pk);
        parameter.setStatus(status);
        parameter.setCustomParam("orgid", String.valueOf(ORG));
        parameter.setCustomParam("skssqq", "2024-03-01");
        parameter.setCustomParam("skssqz", "2024-03-31");
        parameter.setCustomParam("draftpurpose", purpose);
        // ajsb is passed although ORG's card uses aysb. For nssb the card's value wins; for sjjt
        // the passed value is kept.
        parameter.setCustomParam("deadline", "ajsb");
        parameter.setCustomParam("refresh", refresh);
        return FormView.open(parameter);
    }

    /**
     * Returns only the data map and drops the success flag. The refusal test calls the helper
     * directly when it needs isSuccess.
     */
    private static Map<String, String> taxpayerInfo(long org, String purpose) {
        TaxResult<Map<String, String>> info = TcctBusinessServiceHelper.getTaxpayerInfo(String.valueOf(org),
                "2024-03-01", "2024-03-31", purpose, true);
        return info.getData();
    }

    /**
     * Reads an entry collection from the rules page's data entity, i.e. the rows that page has
     * loaded.
     */
    private static DynamicObjectCollection grid(FormView rules, String entry) {
        return rules.getModel().getDataEntity().getDynamicObjectCollection(entry);
    }

    @Test
    void buildsTheConfirmationAndShowsItsRules() {
        // A null pk in edit status, with nssb and no refresh flag, builds a fresh confirmation.
        FormView view = open(null, OperationStatus.EDIT, "nssb", null);

        IDataModel model = view.getModel();
        assertEquals(ORG, model.getDataEntity().getLong("org.id"));
        assertEquals("9111100", model.getValue("codeandname"));
        // The deadline comes from ORG's card (aysb) even though open passed ajsb.
        assertEquals("aysb", model.getValue("deadline"));
        assertEquals("1", model.getValue("declaretype"));
        assertEquals("1", model.getValue("summaryway"));
        assertEquals("draft_unit_xfs", model.getValue("templatetype"));
        // The rules page is the last form the confirmation showed, and it is embedded in
        // flexpanelap1 rather than opened as its own page.
        FormView rules = view.getLastShownForm();
        assertEquals("tcct_policy_rules", rules.getFormShowParameter().getFormId());
        assertEquals("flexpanelap1", rules.getFormShowParameter().getOpenStyle().getTargetKey());
        // The confirmation hands its ruledata_tag value to the rules page as the ruledata
        // parameter.
        assertEquals(model.getValue("ruledata_tag"), rules.getFormShowParameter().getCustomParams().get("ruledata"));
        assertEquals(1, grid(rules, "saleentity").size());
        assertEquals(saleRule, grid(rules, "saleentity").get(0).getLong("salerule.id"));
        assertEquals(item, grid(rules, "saleentity").get(0).getLong("saleysxfpbase.id"));
        // The wgkc grid stays empty until its tab is selected; its rows load only then.
        assertTrue(grid(rules, "wgkcentity").isEmpty());
        rules.selectTab("tabap", "wgkcrulelab");
        assertEquals(wgkcRule, grid(rules, "wgkcentity").get(0).getLong("wgkcrule.id"));
        assertEquals(item, grid(rules, "wgkcentity").get(0).getLong("wgckysxfpbase.id"));

        // Clicking the rule link opens that rule read-only in a new main tab, tagged with
        // pagesource draftfirststep.
        rules.hyperLinkClick("wgkcentity", "wgkcrule", 0);
        BillShowParameter detail = (BillShowParameter) rules.getLastShownForm().getFormShowParameter();
        assertEquals("tcct_wgkcrule", detail.getFormId());
        assertEquals(wgkcRule, detail.getPkId());
        assertEquals(OperationStatus.VIEW, detail.getStatus());
        assertEquals(ShowType.MainNewTabPage, detail.getOpenStyle().getShowType());
        assertEquals("draftfirststep", detail.getCustomParams().get("pagesource"));

        // the draft host asks for the same taxpayer and period keys
        Map<String, String> info = taxpayerInfo(ORG, "nssb");
        assertEquals("1", info.get("taxmain_ok"));
        assertEquals("aysb", info.get("deadline"));
        assertEquals("1", info.get("declaretype"));
        assertEquals("draft_unit_xfs", info.get("templatetype"));
        // zerodeclare is 0 because this test saved no zero-declaration app parameter.
        assertEquals("0", info.get("zerodeclare"));
    }

    @Test
    void groupedOrgsStoredConfirmationRefreshAndViewStatus() {
        // BRANCH gets its own sale rule, so the grouped page shows rules of both orgs, two rows in
        // saleentity.
        rule("tcct_sbxrule", 2210365951034081280L, BRANCH);
        // The group starts on 1 January 2024, before the March period, and sets summaryway 2.
        DynamicObject group = newRecord("tctb_org_group_latest", "org", ORG, "taxtype", "xfs",
                "startdate", date("2024-01-01"), "summaryway", "2");
        addRow(group, "orgrow", "orgid", ORG, "level", "1", "levelname", "总机构", "declaration", "1");
        addRow(group, "orgrow", "orgid", BRANCH, "level", "2", "levelname", "分支机构", "declaration", "2");
        // Only BRANCH gets a share row (40); ORG has none.
        addRow(group, "xfsentryentity", "xfsorg", BRANCH, "xfsbl", new BigDecimal("40"));
        save(group);
        save("bos_app_parameter", "appid", "0WN4LZ29HLGY", "org", ORG, "zerodeclare", true);

        FormView view = open(null, OperationStatus.EDIT, "nssb", null);
        IDataModel model = view.getModel();
        // With the group in force, the declare type, summary way and template all switch to their
        // grouped values.
        assertEquals("2", model.getValue("declaretype"));
        assertEquals("2", model.getValue("summaryway"));
        assertEquals("draft_unit_xfs_hz", model.getValue("templatetype"));
        DynamicObjectCollection orgs = model.getDataEntity().getDynamicObjectCollection("orgentryentity");
        assertEquals(2, orgs.size());
        // ORG has no share row, so its fpbl is zero. compareTo is used so that the BigDecimal
        // scale does not affect the check.
        assertEquals(0, BigDecimal.ZERO.compareTo(orgs.get(0).getBigDecimal("fpbl")));
        assertEquals("分支机构", orgs.get(1).getString("levelname"));
        assertEquals(0, new BigDecimal("40").compareTo(orgs.get(1).getBigDecimal("fpbl")));
        assertEquals(2, grid(view.getLastShownForm(), "saleentity").size());
        Map<String, String> info = taxpayerInfo(ORG, "nssb");
        assertEquals("2", info.get("declaretype"));
        // planid is the saved group's id as a string.
        assertEquals(group.getString("id"), info.get("planid"));
        assertEquals("1", info.get("zerodeclare"));

        // stored by the draft host; opened again it is taken as stored, unless refreshed
        DynamicObject stored = model.getDataEntity();
        stored.set("deadline", "ajsb");
        stored.set("ruledata_tag", "{\"SALE\":[]}");
        save(stored);
        // The string "true" does not count as a refresh: the stored record opens with its own
        // deadline and its empty rules.
        view = open(null, OperationStatus.EDIT, "nssb", "true");
        assertEquals(stored.getPkValue(), view.getModel().getDataEntity().getPkValue());
        assertEquals("ajsb", view.getModel().getValue("deadline"));
        assertTrue(grid(view.getLastShownForm(), "saleentity").isEmpty());
        // Boolean.TRUE does refresh. The record id stays the same, but the deadline and rules are
        // rebuilt from the card and the saved rules.
        view = open(null, OperationStatus.EDIT, "nssb", Boolean.TRUE);
        assertEquals(stored.getPkValue(), view.getModel().getDataEntity().getPkValue());
        assertEquals("aysb", view.getModel().getValue("deadline"));
        assertEquals(2, grid(view.getLastShownForm(), "saleentity").size());
        // in view status the stored rules are shown
        view = open(stored.getPkValue(), OperationStatus.VIEW, "nssb", null);
        assertEquals("{\"SALE\":[]}", view.getLastShownForm().getFormShowParameter().getCustomParams().get("ruledata"));

        // an accrual draft takes the period type it is given, and has no rules for tax returns
        view = open(null, OperationStatus.EDIT, "sjjt", null);
        // For sjjt the passed ajsb is kept and the accrual template is used, while the lookup for
        // sjjt still reports the card's aysb.
        assertEquals("ajsb", view.getModel().getValue("deadline"));
        assertEquals("tcct_sjjt_hz", view.getModel().getValue("templatetype"));
        assertTrue(grid(view.getLastShownForm(), "saleentity").isEmpty());
        assertEquals("aysb", taxpayerInfo(ORG, "sjjt").get("deadline"));
    }

    @Test
    void refusesOrgsWithoutAUsableConsumptionTaxCard() {
        // no consumption-tax main
        FormView view = openFor(NO_TAX_MAIN);
        // The page shows one error and opens no rules page. The lookup fails but still returns
        // data, with taxmain_ok set to 0.
        assertEquals("获取纳税主体信息失败，请前往纳税主体信息>消费税税种卡片进行维护。", view.getMessages("error").get(0));
        assertTrue(view.getShownForms().isEmpty());
        TaxResult<Map<String, String>> info = TcctBusinessServiceHelper.getTaxpayerInfo(String.valueOf(NO_TAX_MAIN),
                "2024-03-01", "2024-03-31", "nssb", true);
        assertFalse(info.isSuccess());
        assertEquals("0", info.getData().get("taxmain_ok"));

        // a card whose items in force have two period types
        DynamicObject taxMain = TestData.taxMain(BRANCH);
        // A second row from 1 February with ajsb leaves two period types in force on 1 March. The
        // page refuses this, and the lookup reports it in msg.
        addRow(taxMain, "xfsentity", "xfsstartdate", date("2024-02-01"), "xfsperiod", "ajsb");
        save(taxMain);
        assertTrue(openFor(BRANCH).getMessages("error").get(0).contains("“按季申报”和“按月申报”"));
        assertTrue(taxpayerInfo(BRANCH, "nssb").get("msg").contains("暂不支持此场景下生成底稿"));

        // a card with no item in force at the period start
        taxMain.getDynamicObjectCollection("xfsentity").forEach(row -> row.set("xfsstartdate", date("2024-04-01")));
        // Moving every row to 1 April leaves no row in force at the 1 March start.
        save(taxMain);
        assertTrue(openFor(BRANCH).getMessages("error").get(0).contains("未维护消费税税种卡片"));

        // a card whose consumption tax is not enabled
        taxMain.getDynamicObjectCollection("categoryentryentity").forEach(row -> row.set("enable", "0"));
        // Disabling every category row gives the not-enabled message, which names the org by its
        // seeded name, Org101.
        save(taxMain);
        assertEquals("“Org101”组织尚未启用消费税税种卡片，请前往“税务云>基础设置>纳税主体信息”进行启用。",
                openFor(BRANCH).getMessages("error").get(0));

        // a user without permission on the org cannot open the rule from the rules page
        FormView rules = open(null, OperationStatus.EDIT, "nssb", null).getLastShownForm();
        // Deleting ORG after its rules page is open removes the user's access to the org. The
        // click then shows the no-permission error and opens nothing.
        DeleteServiceHelper.delete("bos_org", new Object[]{ORG});
        rules.hyperLinkClick("saleentity", "salerule", 0);
        assertEquals("没有“申报项规则配置”的查询权限，请联系管理员。", rules.getMessages("error").get(0));
        assertTrue(rules.getShownForms().isEmpty());
    }

    /**
     * Like open, but for any org and with no pk, deadline or refresh, so the page's org checks run
     * with default parameters.
     */
    private static FormView openFor(long org) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("tcct_unit_draft_policy");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("orgid", String.valueOf(org));
        parameter.setCustomParam("skssqq", "2024-03-01");
        parameter.setCustomParam("skssqz", "2024-03-31");
        parameter.setCustomParam("draftpurpose", "nssb");
        return FormView.open(parameter);
    }
}
