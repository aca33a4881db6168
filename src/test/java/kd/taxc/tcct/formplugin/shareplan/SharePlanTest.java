/*
 * Drives the share plan editor the way a user would and checks what it stores in tcct_shareplan
 * and what messages it raises. Each test opens a fresh editor, adds plans, org rows and rule rows
 * through the operations planadd, orgadd and ruleadd, sets field values, and then saves. A null
 * result from save marks a save the form refused, and isSuccess marks one that went through. seed
 * recreates the three tax orgs and the rules R1 and R2 before every test, so the ids held in rule
 * and other change from test to test. plans reads back everything stored, and filter picks one
 * QFilter out of a picker so it can be checked.
 */
package kd.taxc.tcct.formplugin.shareplan;

import static kd.taxc.tcct.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcct.TestData;

/** F4: the share plan editor tcct_shareplan_form and the save check of tcct_shareplan. */
class SharePlanTest {

    /**
     * ORG is the org handed to TestData.reset, and the tests expect it as the default creating org
     * of a new plan and as the org that owns both rules.
     */
    static final long ORG = 100L;
    static final long SHARED_ORG = 101L;
    static final long OTHER_ORG = 102L;
    /**
     * Ids of R1 and R2, which seed assigns anew before each test.
     */
    long rule;
    long other;

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Org");
        TestData.taxOrg(SHARED_ORG, "Shared");
        TestData.taxOrg(OTHER_ORG, "Other");
        rule = rule("R1");
        other = rule("R2");
    }

    /**
     * Saves an enabled public tcct_sbxrule owned by ORG, uses the number as its name too, and
     * returns the new id; the rule picker's filters on org ORG and ruletype public match it.
     */
    long rule(String number) {
        return save("tcct_sbxrule", "number", number, "name", number, "org", ORG, "ruletype", "public",
                "enable", "1", "group", 2210365951034081280L).getLong("id");
    }

    static FormView openEditor() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcct_shareplan_form");
        return FormView.open(parameter);
    }

    /** A new plan sharing the rule with the org, as the user builds it. */
    static void newPlan(FormView editor, String number, long org, long rule) {
        // planadd must come first, because the fields set after it belong to the newly added plan.
        // Each add operation appends a row and the values go into row 0, so this only fills the
        // new rows when the plan starts with empty entries.
        editor.invokeOperation("planadd");
        editor.getModel().setValue("number", number);
        editor.getModel().setValue("name", new OrmLocaleValue(number));
        editor.invokeOperation("orgadd");
        editor.getModel().setValue("org", org, 0);
        editor.invokeOperation("ruleadd");
        editor.getModel().setValue("rule", rule, 0);
    }

    /**
     * No filter is applied, so the count includes every plan saved earlier in the same test.
     */
    static List<DynamicObject> plans() {
        return List.of(BusinessDataServiceHelper.load("tcct_shareplan", "id,number,createorg,orgentity,ruleentity",
                new QFilter[0]));
    }

    @Test
    void firstPlanSavesWithAnOrgAndARule() {
        FormView editor = openEditor();
        editor.invokeOperation("planadd");
        // After the first planadd the selected row is 0, the only plan in the list.
        assertEquals(0, editor.getPlugin(TcctSharePlanPlugin.class).getSelectRows());
        assertEquals(ORG, ((DynamicObject) editor.getModel().getValue("createorg")).getLong("id"));
        editor.getModel().setValue("number", "S1");
        editor.getModel().setValue("name", new OrmLocaleValue("Plan 1"));
        // A plan with a number and a name but no org or rule rows is refused, and so is one with
        // an org row but no rule row.
        assertNull(editor.invokeOperation("save"));
        editor.invokeOperation("orgadd");
        editor.getModel().setValue("org", SHARED_ORG, 0);
        assertNull(editor.invokeOperation("save"));
        // The messages quote the plan's name, Plan 1, and not its number S1.
        assertEquals(List.of("方案（Plan 1）配置有误：请至少选择一个被共享组织。", "方案（Plan 1）配置有误：请至少选择一条共享规则。"),
                editor.getMessages("error"));
        // Refused saves store nothing.
        assertTrue(plans().isEmpty());

        editor.invokeOperation("ruleadd");
        editor.getModel().setValue("rule", rule, 0);
        assertTrue(editor.invokeOperation("save").isSuccess());
        DynamicObject plan = plans().get(0);
        assertEquals("S1", plan.getString("number"));
        assertEquals(ORG, plan.getLong("createorg.id"));
        assertEquals(SHARED_ORG, plan.getDynamicObjectCollection("orgentity").get(0).getLong("org.id"));
        assertEquals(rule, plan.getDynamicObjectCollection("ruleentity").get(0).getLong("rule.id"));
        // Once the plan is saved, its creating org can no longer be edited.
        assertEquals(Boolean.FALSE, editor.getEnabled("createorg"));
        // The plan list shows the creating org by its name and not by its id.
        assertEquals("Org", editor.getPlugin(TcctSharePlanPlugin.class).getPlanList().get(0).get("createorg"));
    }

    @Test
    void anOrgGetsARuleThroughOnePlanOnly() {
        FormView editor = openEditor();
        newPlan(editor, "S1", SHARED_ORG, rule);
        assertTrue(editor.invokeOperation("save").isSuccess());
        // a plan whose rule row is left empty is stored without rules
        editor.invokeOperation("planadd");
        editor.getModel().setValue("number", "S0");
        editor.getModel().setValue("name", new OrmLocaleValue("S0"));
        editor.invokeOperation("orgadd");
        editor.getModel().setValue("org", OTHER_ORG, 0);
        editor.invokeOperation("ruleadd");
        assertTrue(editor.invokeOperation("save").isSuccess());
        // the same rule for another org, another rule for the same org: both fine
        newPlan(editor, "S2", OTHER_ORG, rule);
        editor.invokeOperation("ruleadd");
        editor.getModel().setValue("rule", other, 1);
        assertTrue(editor.invokeOperation("save").isSuccess());

        // S3 shares R2 with Shared and Other, but Other already gets R2 through S2, so the save is
        // refused and the message names only that pair.
        newPlan(editor, "S3", SHARED_ORG, other);
        editor.invokeOperation("orgadd");
        editor.getModel().setValue("org", OTHER_ORG, 1);
        assertNull(editor.invokeOperation("save"));
        assertEquals(List.of("税务组织Other不能同时分配申报项规则R2。"), editor.getMessages("operation"));
        // S4 repeats S1's pair of Shared and R1. Operation messages pile up on the view, so S4's
        // message is the second entry.
        newPlan(editor, "S4", SHARED_ORG, rule);
        assertNull(editor.invokeOperation("save"));
        assertEquals("税务组织Shared不能同时分配申报项规则R1。", editor.getMessages("operation").get(1));
        // Only S1, S0 and S2 were stored.
        assertEquals(3, plans().size());

        // a saved plan saved again does not conflict with itself
        editor.getPlugin(TcctSharePlanPlugin.class).switchCard(0);
        // Switching back to card 0 asks for confirmation; answering Yes loads S1 into the model.
        editor.answerConfirm(MessageBoxResult.Yes);
        assertEquals("S1", editor.getModel().getValue("number"));
        // The check leaves out the plan's own stored rows, so S1 does not conflict with itself.
        assertTrue(editor.invokeOperation("save").isSuccess());
    }

    @Test
    void creatingOrgChangeAndPickers() {
        // SHARED_ORG becomes a child of ORG, so it counts as a subordinate of the creating org.
        save("bos_org", "id", SHARED_ORG, "parent", ORG);
        FormView editor = openEditor();
        editor.invokeOperation("planadd");
        ListShowParameter orgs = editor.f7("org", 0);
        // The last "in" filter lists all three tax orgs, and a second filter narrows the choice to
        // ORG and its child.
        assertEquals(List.of(ORG, SHARED_ORG, OTHER_ORG), filter(orgs, "in").getValue());
        // only the creating org and its subordinates are offered
        assertTrue(orgs.getListFilterParameter().getQFilters().stream()
                .anyMatch(f -> List.of(ORG, SHARED_ORG).equals(f.getValue())));
        // The rule picker offers only public rules of the creating org.
        ListShowParameter rules = editor.f7("rule", 0);
        assertEquals(ORG, filter(rules, "=", "org").getValue());
        assertEquals("public", filter(rules, "=", "ruletype").getValue());

        // changing the creating org asks first: No keeps the org and the rows, Yes clears the rows
        editor.invokeOperation("orgadd");
        editor.getModel().setValue("org", SHARED_ORG, 0);
        // Setting the creating org raises a confirmation first; the new value only takes effect
        // after the answer.
        editor.getModel().setValue("createorg", OTHER_ORG);
        assertEquals(List.of("修改创建组织将清空共享规则及共享组织，您确定要修改吗？"), editor.getMessages("confirm"));
        editor.answerConfirm(MessageBoxResult.No);
        assertEquals(ORG, ((DynamicObject) editor.getModel().getValue("createorg")).getLong("id"));
        assertEquals(SHARED_ORG, ((DynamicObject) editor.getModel().getValue("org", 0)).getLong("id"));
        editor.getModel().setValue("createorg", OTHER_ORG);
        editor.answerConfirm(MessageBoxResult.Yes);
        assertEquals(OTHER_ORG, ((DynamicObject) editor.getModel().getValue("createorg")).getLong("id"));
        // Yes clears the org entry but leaves one empty row, so the count stays 1 and the row's
        // org is null.
        assertEquals(1, editor.getModel().getEntryRowCount("orgentity"));
        assertNull(editor.getModel().getValue("org", 0));

        // the pickers need a creating org
        editor.getModel().setValue("createorg", null);
        // With no creating org, both pickers refuse to open and return null, and each raises the
        // same error.
        assertNull(editor.f7("rule", 0));
        assertNull(editor.f7("org", 0));
        assertEquals(List.of("请先选择创建组织。", "请先选择创建组织。"), editor.getMessages("error"));
    }

    /**
     * Returns the last filter whose compare operator equals cp and, when a property is given,
     * whose property matches; only property[0] is looked at. If nothing matches, found.get(-1)
     * throws IndexOutOfBoundsException.
     */
    static QFilter filter(ListShowParameter picker, String cp, String... property) {
        List<QFilter> found = new ArrayList<>();
        for (QFilter filter : picker.getListFilterParameter().getQFilters()) {
            if (cp.equals(filter.getCP()) && (property.length == 0 || property[0].equals(filter.getProperty()))) {
                found.add(filter);
            }
        }
        return found.get(found.size() - 1);
    }
}
