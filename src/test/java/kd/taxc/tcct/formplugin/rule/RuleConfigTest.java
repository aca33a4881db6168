/*
 * Exercises the sales rule form tcct_sbxrule and the purchase-stock rule form tcct_wgkcrule as
 * opened from a list, plus the duplicate-row check in ValidateUtils. Each test starts from one tax
 * org and two datasource peek rules, one per rule family; the table pickers must filter on the
 * family's own peek rule. The taxable type of the chosen taxable item (ysxfp on a form, taxitem on
 * a stored rule) decides two things: which numbered entries a save requires, and which entries the
 * duplicate check reads. The helpers build items, open forms with custom params and fill entry
 * rows by suffix.
 */
package kd.taxc.tcct.formplugin.rule;

import static kd.taxc.tcct.TestData.addRow;
import static kd.taxc.tcct.TestData.newRecord;
import static kd.taxc.tcct.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcct.TestData;
import kd.taxc.tcct.common.setting.TcctAccessconfigConstant;

/** F2, F3: the sales and purchase-stock rule forms; F6: the rule defaults behind ValidateUtils. */
class RuleConfigTest {

    static final long ORG = 100L;
    /**
     * Group ids passed to the forms as groupId; a saved rule must carry the same group, as the
     * first test checks.
     */
    static final String SALE_GROUP = "2210365951034081280";
    static final String WGKC_GROUP = "2210366289833181184";
    /**
     * Ids of the seeded peek rules, compared with the filters the table pickers set.
     */
    long salePeek;
    long wgkcPeek;

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Org");
        // The two peek rules differ only in their billno, SALE against WGKC; each form's table
        // picker is expected to list only its own.
        salePeek = save("tctb_datasource_peek_rule", "billno", "RULE-TCCT-SALE-0001").getLong("id");
        wgkcPeek = save("tctb_datasource_peek_rule", "billno", "RULE-TCCT-WGKC-0001").getLong("id");
    }

    /** A taxable item of the taxable type with these tax points. */
    static long item(String taxabletype, long... taxpoints) {
        // Each tax point becomes a row of the multi-valued taxpoint entry in argument order; with
        // no points the item has none, and picking it clears taxpoint on the form.
        DynamicObject item = newRecord("tpo_tcct_taxrateentry", "name", "item" + taxabletype, "taxabletype", taxabletype);
        for (long taxpoint : taxpoints) {
            addRow(item, "taxpoint", "fbasedataid", taxpoint);
        }
        return save(item).getLong("id");
    }

    /** Opens the rule form from a list, as the platform does (the list is its parent). */
    static FormView open(String list, String formId, Object pk, Map<String, Object> params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        // Custom params such as groupId, ruledetail or iscopy reach the form only through the show
        // parameter, so they must be set before showForm.
        parameter.getCustomParams().putAll(params);
        ListView parent = ListView.openList(list, null);
        parent.showForm(parameter);
        // The child form the list just showed, so tests drive it with the list as its parent.
        return parent.getLastShownForm();
    }

    static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        // Arguments alternate key then value; keys must be strings, and an odd count would read
        // past the array.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    static void addEntryRow(FormView form, String entry, String suffix) {
        int row = form.getModel().createNewEntryRow(entry);
        // Sets only the business name column, named bizname plus the entry suffix; the saves below
        // show that this alone makes the entry count as filled.
        form.getModel().setValue("bizname" + suffix, entry, row);
    }

    @Test
    void salesRuleSavesWithTheEntriesOfItsTaxableType() {
        FormView form = open("tcct_accessconfig", "tcct_sbxrule", null, params("groupId", SALE_GROUP));
        // Opened from tcct_accessconfig, the saverule button is hidden; the copy opened from
        // tpo_rule later hides bar_save instead.
        assertEquals(Boolean.FALSE, form.getVisible("saverule"));
        form.getModel().setValue("number", "S1");
        form.getModel().setValue("org", ORG);
        // Type 1 with tax points 7 and TAXPOINT_SCXS: the form picks TAXPOINT_SCXS, not the first
        // point, whereas type 2 with points 7 and 9 further down picks 7.
        form.getModel().setValue("ysxfp", item("1", 7L, TcctAccessconfigConstant.TAXPOINT_SCXS));
        assertEquals(TcctAccessconfigConstant.TAXPOINT_SCXS, taxpoint(form));

        // Type 1 requires both the amount entry (no suffix) and the quantity entry (suffix 1);
        // with both empty the message lists both.
        OperationResult refused = form.invokeOperation("save");
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains("请填写“销售额取数规则”。"));
        assertTrue(refused.getMessage().contains("请填写“销售数量取数规则”。"));
        addEntryRow(form, "entryentity", "");
        refused = form.invokeOperation("save");
        // With the amount entry filled, the message is now just the quantity entry's.
        assertEquals("请填写“销售数量取数规则”。", refused.getMessage());

        addEntryRow(form, "entryentity1", "1");
        assertTrue(form.invokeOperation("save").isSuccess());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("tcct_sbxrule", "id,group,entryentity,entryentity1",
                new QFilter[]{new QFilter("number", "=", "S1")});
        // The group was never set on the model; it comes from the groupId param.
        assertEquals(SALE_GROUP, saved.getString("group.id"));
        assertEquals(1, saved.getDynamicObjectCollection("entryentity1").size());
    }

    @Test
    void salesRuleRulesAndPickers() {
        // by quantity only the quantity entry is required, by amount only the amount entry
        FormView form = open("tcct_accessconfig", "tcct_sbxrule", null, params("groupId", SALE_GROUP));
        form.getModel().setValue("ysxfp", item("2", 7L, 9L));
        assertEquals(7L, taxpoint(form));
        addEntryRow(form, "entryentity", "");
        // Type 2 is by quantity, so the amount row alone is not enough to save.
        assertEquals("请填写“销售数量取数规则”。", form.invokeOperation("save").getMessage());
        form.getModel().setValue("ysxfp", item("3"));
        // An item without tax points clears taxpoint; type 3 is by amount, so the amount row added
        // earlier now lets the save pass.
        assertNull(form.getModel().getValue("taxpoint"));
        assertTrue(form.invokeOperation("save").isSuccess());

        // the table pickers list the tables of the sales peek rule; an amount field needs its table
        ListShowParameter tables = form.f7("table");
        // The table picker filters peekrule.fbasedataid on the sales peek rule id alone.
        assertEquals(List.of(salePeek), filter(tables, "peekrule.fbasedataid").getValue());
        addEntryRow(form, "entryentity1", "1");
        // A new amount-entry row has no table yet, so the amount field picker does not open (null)
        // and a tip asks for the source first.
        assertNull(form.f7("amountfield1", 0));
        assertEquals(List.of("请先选择取数来源。"), form.getMessages("tip"));
        // an item with tax points picked after one without
        form.getModel().setValue("ysxfp", item("1", 9L));
        // With 9 as the only point of a type 1 item, that point is taken.
        assertEquals(9L, taxpoint(form));
    }

    @Test
    void serializedRuleLoadsAndSystemRuleSavesWithACodedNumber() {
        long item = item("3");
        // The serialized rule carries number, org, ruletype, ysxfp and one amount-entry row; given
        // as ruledetail, it fills the form although pk 555 is also passed.
        String json = "{\"number\":\"P9\",\"name\":\"Preset\",\"org\":{\"id\":" + ORG + "},\"ruletype\":\"public\","
                + "\"ysxfp\":{\"id\":" + item + "},\"entryentity\":[{\"bizname\":\"sale\"}]}";
        FormView shown = open("tpo_rule", "tcct_sbxrule", 555L, params("ruledetail", json, "groupId", SALE_GROUP));
        assertEquals("P9", shown.getModel().getValue("number"));
        assertEquals("public", shown.getModel().getValue("ruletype"));
        assertEquals(1, shown.getModel().getEntryRowCount("entryentity"));

        // a copy from the preset rules is numbered afresh and private
        FormView copy = open("tpo_rule", "tcct_sbxrule", 555L, params("ruledetail", json, "groupId", SALE_GROUP,
                "operateSource", "tpo_rule", "iscopy", Boolean.TRUE, "operateType", "addSysRule"));
        String number = (String) copy.getModel().getValue("number");
        // Opened as a copy for addSysRule from tpo_rule, the number P9 is replaced by a fresh one
        // with prefix TCCT_SBXRULE-, and ruletype becomes private.
        assertTrue(number.startsWith("TCCT_SBXRULE-"));
        assertEquals("private", copy.getModel().getValue("ruletype"));
        // bar_save is hidden in this mode, so the copy is stored through the saverule operation
        // instead.
        assertEquals(Boolean.FALSE, copy.getVisible("bar_save"));

        copy.invokeOperation("saverule");
        // saverule reports its outcome as a success message, which is what this test reads.
        assertEquals(List.of("保存成功。"), copy.getMessages("success"));
        List<DynamicObject> rules = new ArrayList<>(List.of(BusinessDataServiceHelper.load("tcct_accessconfig",
                "id,number,ruletype,org,issystem", new QFilter[0])));
        // Exactly one rule is stored, read back through tcct_accessconfig. It has the coded
        // number, the org from the JSON and issystem set to 1.
        assertEquals(1, rules.size());
        assertTrue(rules.get(0).getString("number").startsWith("TCCT_SBXRULE-"));
        assertEquals(ORG, rules.get(0).getLong("org.id"));
        assertEquals("1", rules.get(0).getString("issystem"));
    }

    @Test
    void purchaseStockRuleSavesWithTheEntriesOfItsTaxableType() {
        FormView form = open("tcct_accessconfig", "tcct_wgkcrule", null, params("groupId", WGKC_GROUP));
        form.getModel().setValue("number", "W1");
        form.getModel().setValue("ysxfp", item("2"));
        addEntryRow(form, "entryentity1", "1");
        OperationResult refused = form.invokeOperation("save");
        assertFalse(refused.isSuccess());
        // The message names only the entries still missing (suffixes 12 and 14); the entry already
        // given a row (suffix 1) is not among them.
        assertFalse(refused.getMessage().contains("本期购进应税消费品数量"));
        assertTrue(refused.getMessage().contains("请填写“本期领用准予扣除外购应税消费品数量”。"));
        assertTrue(refused.getMessage().contains("请填写“本期领用不准予扣除外购应税消费品数量”。"));
        addEntryRow(form, "entryentity12", "12");
        addEntryRow(form, "entryentity14", "14");
        assertTrue(form.invokeOperation("save").isSuccess());
        // The save really stored a tcct_wgkcrule with number W1.
        assertTrue(kd.bos.servicehelper.QueryServiceHelper.exists("tcct_wgkcrule", new QFilter[]{new QFilter("number", "=", "W1")}));
    }

    @Test
    void purchaseStockRuleRulesAndPickers() {
        // compound needs all six entries, by amount the three price entries
        FormView form = open("tcct_accessconfig", "tcct_wgkcrule", null, params("groupId", WGKC_GROUP));
        form.getModel().setValue("ysxfp", item("1"));
        // Type 1 with no rows at all: six missing entries, one message line each.
        assertEquals(6, form.invokeOperation("save").getMessage().split("\n").length);
        form.getModel().setValue("ysxfp", item("3"));
        // Type 3 needs the entries with suffixes none, 11 and 13; filling just these three passes
        // the save.
        for (String suffix : new String[]{"", "11", "13"}) {
            addEntryRow(form, "entryentity" + suffix, suffix);
        }
        assertTrue(form.invokeOperation("save").isSuccess());
        // The table picker of row 0 of entry 11 filters on the purchase-stock peek rule only.
        assertEquals(List.of(wgkcPeek), filter(form.f7("table11", 0), "peekrule.fbasedataid").getValue());
    }

    @Test
    void ruleDefaultsFindDuplicateRows() {
        long compound = item("1");
        // Built with newRecord and not saved, so ValidateUtils checks it in memory.
        DynamicObject sale = rule("sale", compound, true);
        // amount entry (suffix 1): rows 1 and 2 alike; row 3 differs; quantity entry (suffix 2): 1 and 2 alike
        fetchRow(sale, "1", "t1");
        fetchRow(sale, "1", "t1");
        fetchRow(sale, "1", "t2");
        fetchRow(sale, "2", "t1");
        fetchRow(sale, "2", "t1");
        // Rows 1 and 2 of an entry are alike; row 3 differs only in its table (t2) and is not
        // reported. There is one message per entry, amount first, naming the pair of rows.
        assertEquals(List.of("【销售额取数规则第1行和第2行重复，请勿重复配置】", "【销售数量取数规则第1行和第2行重复，请勿重复配置】"),
                messages(ValidateUtils.validate(List.of(sale))));

        // by quantity only the quantity entry is checked, by amount only the amount entry
        sale.set("taxitem", item("2"));
        assertEquals(List.of("【销售数量取数规则第1行和第2行重复，请勿重复配置】"), messages(ValidateUtils.validate(List.of(sale))));
        sale.set("taxitem", item("3"));
        assertEquals(List.of("【销售额取数规则第1行和第2行重复，请勿重复配置】"), messages(ValidateUtils.validate(List.of(sale))));

        // reductions likewise; the diff entries whatever the taxable type; a disabled rule is not checked
        DynamicObject reduction = rule("reduction", item("2"), true);
        fetchRow(reduction, "1", "t1");
        fetchRow(reduction, "1", "t1");
        fetchRow(reduction, "2", "t1");
        fetchRow(reduction, "2", "t1");
        DynamicObject diff = rule("diff", item("2"), true);
        fetchRow(diff, "4", "t1");
        fetchRow(diff, "4", "t1");
        // One message per rule with duplicates, in input order: the reduction rule by quantity
        // reports only its quantity entry (suffix 2), then the diff rule its entry 4; the disabled
        // sale rule adds nothing.
        assertEquals(List.of("【减免数量取数规则第1行和第2行重复，请勿重复配置】",
                "【当期准予扣除外购应税消费品买价取数规则第1行和第2行重复，请勿重复配置】"),
                messages(ValidateUtils.validate(List.of(reduction, diff, rule("sale", compound, false)))));
        // getEntrys gives the entries the check reads for a rule type and taxable type: four
        // constants for diff with type 3, and an empty list for an unknown rule type.
        assertEquals(List.of(TcctRuleDefaultInfo.DQSHWTJG, TcctRuleDefaultInfo.DQZYKCWTJG, TcctRuleDefaultInfo.DQGJYS,
                TcctRuleDefaultInfo.DQZYKCWG), TcctRuleDefaultEnum.getEntrys("diff", "3"));
        assertTrue(TcctRuleDefaultEnum.getEntrys("other", "1").isEmpty());
    }

    static DynamicObject rule(String type, long taxitem, boolean enable) {
        return newRecord("tcct_accessconfig", "type", type, "taxitem", taxitem, "enable", enable);
    }

    /**
     * Every row fills the same columns with the same values except table, so two rows in one entry
     * with the same table are duplicates for the check.
     */
    static void fetchRow(DynamicObject rule, String suffix, String table) {
        addRow(rule, "entryentity" + suffix, "bizname" + suffix, "b", "table" + suffix, table,
                "amountfield" + suffix, "amount", "datadirection" + suffix, "1", "absolute" + suffix, "0",
                "datatype" + suffix, "1");
    }

    static List<Object> messages(List<Map<String, Object>> results) {
        List<Object> messages = new ArrayList<>();
        for (Map<String, Object> result : results) {
            // Keeps only the message under KEY_MSG, one per result, in result order.
            messages.add(result.get(ValidateUtils.KEY_MSG));
        }
        return messages;
    }

    static long taxpoint(FormView form) {
        // Requires taxpoint to be set, as a null value would fail the cast's getLong; where none
        // is expected, the tests read the model directly.
        return ((DynamicObject) form.getModel().getValue("taxpoint")).getLong("id");
    }

    static QFilter filter(ListShowParameter picker, String property) {
        // Returns the first filter of the picker on the given property, or null when none matches.
        for (QFilter filter : picker.getListFilterParameter().getQFilters()) {
            if (property.equals(filter.getProperty())) {
                return filter;
            }
        }
        return null;
    }
}
