/*
 * Drives the rule list tcct_accessconfig: creating a rule under a chosen group, copying, opening
 * by link, downloading preset rules and assigning rules to a share plan. Each test starts from two
 * tax orgs, one taxable item of type 3 and two public, enabled sales rules of ORG. openList builds
 * the view a user gets: six columns, with the sales group under the root. List operations either
 * post tips or errors to the list's message channels, or show a child form. The tests then work
 * that form and read the stored data back.
 */
package kd.taxc.tcct.formplugin.rule;

import static kd.taxc.tcct.TestData.addRow;
import static kd.taxc.tcct.TestData.newRecord;
import static kd.taxc.tcct.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcct.TestData;

/** F1: the rule list tcct_accessconfig. */
class RuleListTest {

    static final long ORG = 100L;
    static final String SALE_GROUP = "2210365951034081280";
    /**
     * Static because the static rule() helper puts this item on every rule; seed sets it before
     * the first rule() call.
     */
    static long item;
    long rule;
    long other;

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Org");
        TestData.taxOrg(101L, "Other");
        item = save("tpo_tcct_taxrateentry", "name", "白酒", "taxabletype", "3").getLong("id");
        rule = rule("R1", ORG, "public", "1");
        other = rule("R2", ORG, "public", "1");
    }

    /** A sales rule on the amount (taxable type 3) with its amount entry. */
    static long rule(String number, long org, String ruletype, String enable) {
        // The group is stored as the number parsed from SALE_GROUP; enable is the string flag,
        // with 0 marking a disabled rule in the share test.
        DynamicObject rule = newRecord("tcct_sbxrule", "number", number, "name", number, "org", org,
                "ruletype", ruletype, "enable", enable, "group", Long.parseLong(SALE_GROUP), "ysxfp", item);
        // A single amount-entry row, in line with the by-amount type of the item.
        addRow(rule, "entryentity", "bizname", "sale");
        return save(rule).getLong("id");
    }

    /** The list as the user sees it: six base columns, the sales-rule group under the root. */
    static ListView openList() {
        ListView list = ListView.openList("tcct_accessconfig", null);
        List<IListColumn> columns = new ArrayList<>();
        // Six empty columns form the base layout; selecting the group brings the count to eight,
        // as the first test checks.
        for (int i = 0; i < 6; i++) {
            columns.add(new ListColumn());
        }
        list.setListColumns(columns);
        // The node's id is SALE_GROUP so that selectNode(SALE_GROUP) finds it as a child of the
        // root.
        list.getTreeModel().getRoot().addChild(new TreeNode("0", SALE_GROUP, "销售额"));
        return list;
    }

    @Test
    void newRuleUnderGroupGetsItsRuleType() {
        ListView list = openList();
        list.invokeOperation("public");
        // With no group child node selected, the new-rule operation posts an error and shows no
        // form.
        assertEquals(List.of("请先选择规则分组子节点。"), list.getMessages("error"));
        assertTrue(list.getShownForms().isEmpty());

        list.selectNode(SALE_GROUP);
        assertEquals(8, list.getListColumns().size());
        // The org in the list filter becomes the orgid custom param of the new form.
        list.getControlFilters().setFilter("org.id", List.of(ORG));
        list.invokeOperation("private");
        FormView form = list.getLastShownForm();
        assertEquals("tcct_sbxrule", form.getEntityId());
        // The operation key sets the rule type, private here and public on the next call, and the
        // group comes from the selected node.
        assertEquals(OperationStatus.ADDNEW, form.getFormShowParameter().getStatus());
        assertEquals(ORG, form.getFormShowParameter().getCustomParams().get("orgid"));
        assertEquals("private", form.getModel().getValue("ruletype"));
        assertEquals(Long.parseLong(SALE_GROUP), ((DynamicObject) form.getModel().getValue("group")).getLong("id"));
        assertNull(list.getPageCache().get("tblpriuse"));

        list.invokeOperation("public");
        assertEquals("public", list.getLastShownForm().getModel().getValue("ruletype"));
    }

    @Test
    void copyAndOpenByLink() {
        ListView list = openList();
        list.selectRows(rule, other);
        list.invokeOperation("copy");
        // Copy accepts exactly one selected row; with two it posts a tip and shows nothing.
        assertEquals(List.of("不支持批量复制，请重新选择数据。"), list.getMessages("tip"));

        list.selectRows(rule);
        list.invokeOperation("copy");
        FormView copy = list.getLastShownForm();
        assertEquals(Boolean.TRUE, copy.getFormShowParameter().getCustomParams().get("iscopy"));
        // The copy opens with the source number and the iscopy flag. Saving gives it a new nonzero
        // id and keeps the group of the source.
        assertEquals("R1", copy.getModel().getValue("number"));
        copy.invokeOperation("save");
        long copied = copy.getModel().getDataEntity().getLong("id");
        assertTrue(copied != rule && copied != 0L);
        assertEquals(SALE_GROUP, BusinessDataServiceHelper.loadSingle(copied, "tcct_sbxrule").getString("group.id"));

        // without the modify permission the rule opens for viewing, with it for editing
        list.billListHyperLinkClick(rule, "number");
        FormView view = list.getLastShownForm();
        assertEquals("tcct_sbxrule", view.getEntityId());
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertEquals("R1", view.getModel().getValue("number"));
        // After this permission item is granted to user 1 on tcct_accessconfig in app tcct, the
        // same link opens the rule for editing.
        save("perm_userpermission", "user", 1L, "app", "tcct", "entity", "tcct_accessconfig",
                "permitem", "4715a0df000000ac");
        list.billListHyperLinkClick(rule, "number");
        assertEquals(OperationStatus.EDIT, list.getLastShownForm().getFormShowParameter().getStatus());
    }

    @Test
    void downloadPresetRules() {
        long preset = save("tpo_rule", "number", "P1", "name", "Preset", "group", Long.parseLong(SALE_GROUP),
                "enable", "1").getLong("id");
        ListView list = openList();
        // Three refusals in order: no org filter and two orgs both give the single-org tip, and
        // one org without a rule type filter gives the rule type tip.
        list.invokeOperation("quickdownload");
        list.getControlFilters().setFilter("org.id", List.of(ORG, 101L));
        list.invokeOperation("quickdownload");
        list.getControlFilters().setFilter("org.id", List.of(ORG));
        list.invokeOperation("quickdownload");
        assertEquals(List.of("过滤条件中只能选择一个“创建组织”。", "过滤条件中只能选择一个“创建组织”。",
                "请在过滤条件中选择“规则类型”。"), list.getMessages("tip"));
        assertTrue(list.getShownForms().isEmpty());

        list.getControlFilters().setFilter("ruletype", List.of("private"));
        list.invokeOperation("quickdownload");
        ListView picker = (ListView) list.getLastShownForm();
        assertEquals("tpo_rule", picker.getEntityId());
        // The picker is the tpo_rule list, given the filtered org as its org param.
        assertEquals(ORG, picker.getFormShowParameter().getCustomParams().get("org"));
        picker.selectRows(preset);
        picker.returnSelectedRows();
        // Returning the one selected preset stores it as a sales rule numbered P1, with the
        // filtered org and rule type, and reports the count.
        assertEquals(List.of("成功下载1条规则。"), list.getMessages("message"));
        DynamicObject downloaded = BusinessDataServiceHelper.loadSingle("tcct_sbxrule", "id,org,ruletype",
                new QFilter[]{new QFilter("number", "=", "P1")});
        assertEquals(ORG, downloaded.getLong("org.id"));
        assertEquals("private", downloaded.getString("ruletype"));

        // a quick download needs a valid tax main of the org
        save("bos_org", "id", 102L, "name", "No card");
        list.getControlFilters().setFilter("org.id", List.of(102L));
        list.invokeOperation("quickdownload");
        assertEquals("当前税务组织信息未审核或使用状态为不可用，无法执行当前操作。", last(list.getMessages("error")));

        list.invokeOperation("batchdownload");
        ListShowParameter batch = (ListShowParameter) list.getLastShownForm().getFormShowParameter();
        assertEquals("tpo_rule", batch.getBillFormId());
        // Batch download opens the tpo_rule list directly, marked with operateType
        // batchdownloadrule.
        assertEquals("batchdownloadrule", batch.getCustomParams().get("operateType"));
        // the login org must hold the query permission on the preset rules
        RequestContext.get().setOrgId(999L);
        list.invokeOperation("batchdownload");
        assertEquals("无“预制取数规则”的“查询”权限，请联系管理员。", last(list.getMessages("error")));
    }

    @Test
    void assignRulesToSharePlan() {
        // R3 is already in the plan, which is assigned to org 101; new rules must land after it.
        long sharedElsewhere = rule("R3", ORG, "public", "1");
        DynamicObject plan = newRecord("tcct_shareplan", "number", "S1", "name", "Plan", "createorg", ORG);
        addRow(plan, "orgentity", "org", 101L);
        addRow(plan, "ruleentity", "rule", sharedElsewhere);
        long planId = save(plan).getLong("id");
        ListView list = openList();

        // Four refusals in order: rules of different creating orgs, a private rule, a disabled
        // rule, and no selection; each posts its own tip.
        list.selectRows(rule, rule("R4", 101L, "public", "1"));
        list.invokeOperation("specified_sharing");
        list.selectRows(rule, rule("R5", ORG, "private", "1"));
        list.invokeOperation("specified_sharing");
        list.selectRows(rule("R6", ORG, "public", "0"));
        list.invokeOperation("specified_sharing");
        list.selectRows();
        list.invokeOperation("specified_sharing");
        assertEquals(List.of("请选择相同的“创建组织”的可分配规则进行操作。", "自用规则不能指定共享方案，请重新选择。",
                "规则为禁用状态，请先启用再指定共享方案。", "请选择要执行的数据。"), list.getMessages("tip"));

        list.selectRows(rule, other);
        list.invokeOperation("specified_sharing");
        ListView plans = (ListView) list.getLastShownForm();
        assertEquals("tcct_shareplan", plans.getEntityId());
        // The plan list shows the single seeded plan.
        assertEquals(1, plans.getRows().size());
        plans.selectRows(planId);
        plans.returnSelectedRows();
        assertEquals(List.of("指定共享方案成功。"), list.getMessages("success"));
        // The two selected rules are appended after R3 in selection order.
        assertEquals(List.of(sharedElsewhere, rule, other), ruleIds(planId));

        // a rule already in the plan is reported and not added again
        list.selectRows(rule);
        list.invokeOperation("specified_sharing");
        plans = (ListView) list.getLastShownForm();
        plans.selectRows(planId);
        plans.returnSelectedRows();
        // The tip names the rule number and the plan number and ends with CRLF, and the plan still
        // holds three rules.
        assertEquals("R1已在共享方案：S1中，分配给了相同的税务组织。\r\n", last(list.getMessages("tip")));
        assertEquals(3, ruleIds(planId).size());
    }

    /**
     * Reads rule ids in ruleentity row order, so tests can check order as well as content.
     */
    static List<Long> ruleIds(long planId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(planId, "tcct_shareplan")
                .getDynamicObjectCollection("ruleentity")) {
            ids.add(row.getLong("rule.id"));
        }
        return ids;
    }

    static String last(List<String> messages) {
        // Gives the latest message, or null when there is none, so an empty list does not throw.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
