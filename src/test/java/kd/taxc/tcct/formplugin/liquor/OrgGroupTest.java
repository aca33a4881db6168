/*
 * Drives the org group form. A use org and a date range are set, the org tree returned by the
 * picker becomes the orgrow entry, and the save operation checks the group. pick reproduces the
 * picker round trip: it clicks orgselect, returns a list of TreeNode roots to the parent and
 * closes the picker. group() chains these steps so the save tests differ only in the org, the
 * dates and whether rows were picked. ORG and SALE_ORG are tax orgs, while PLAIN_ORG is saved only
 * as a bos_org.
 */
package kd.taxc.tcct.formplugin.liquor;

import static kd.taxc.tcct.TestData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcct.TestData;

/** A4: the org group form (org tree from the picker) and its save checks. */
class OrgGroupTest {

    static final long ORG = 100L;
    static final long SALE_ORG = 200L;
    /**
     * Having only a bos_org record, this org draws a tip when picked and a refusal when used as
     * the use org.
     */
    static final long PLAIN_ORG = 300L;

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Producer");
        TestData.taxOrg(SALE_ORG, "Seller");
        TestData.save("bos_org", "id", PLAIN_ORG, "name", "Plain", "number", "ORG300");
    }

    /**
     * The node's id is the org id as a string, and its data carries orgcode ORG plus the id. For
     * example, node("-1", 100, ...) carries ORG100, which the form copies into enorgnum.
     */
    static TreeNode node(String parentId, long org, String name) {
        TreeNode node = new TreeNode(parentId, String.valueOf(org), name);
        node.setData(Map.of("orgcode", "ORG" + org));
        return node;
    }

    /** Picks the orgs: the user clicks "orgselect", the picker returns the tree and closes. */
    static void pick(FormView view, TreeNode... roots) {
        view.clickItem("advcontoolbarap", "orgselect", null);
        // The picker is the last form shown after the click. Data is returned to the parent before
        // the picker is closed.
        FormView picker = view.getLastShownForm();
        picker.returnDataToParent(Arrays.asList(roots));
        picker.close();
    }

    /** A new group of the use org from..to with the sale org picked under the use org. */
    static FormView group(long useOrg, String from, String to, boolean withRows) {
        FormView view = FormView.openForm("tcct_org_group_latest", null, null);
        view.getModel().setValue("useorg", useOrg);
        view.getModel().setValue("activedate", date(from));
        view.getModel().setValue("expdate", date(to));
        // Without rows, saving fails with the missing-sale-org message, as the save test checks.
        if (withRows) {
            TreeNode root = node("-1", useOrg, "Use org");
            // The child's parent id is the use org id, which is also the root node's own id.
            root.addChild(node(String.valueOf(useOrg), SALE_ORG, "Seller"));
            pick(view, root);
        }
        return view;
    }

    @Test
    void pickedTreeBecomesTheOrgRowsAndSaves() {
        FormView view = FormView.openForm("tcct_org_group_latest", null, null);
        view.getModel().setValue("useorg", ORG);
        TreeNode root = node("-1", ORG, "Producer");
        root.addChild(node("100", SALE_ORG, "Seller"));
        root.addChild(node("100", PLAIN_ORG, "Plain"));
        pick(view, root);
        FormView picker = view.getLastShownForm();
        assertEquals("tctb_liquor_group_select", picker.getFormShowParameter().getFormId());
        // The first pick sends an empty listNode because no rows exist yet.
        assertEquals(List.of(), picker.getFormShowParameter().getCustomParam("listNode"));

        DynamicObjectCollection rows = view.getModel().getEntryEntity("orgrow");
        // The tree is flattened root first. The root row gets level 1 and islastorg 0; each child
        // gets level 2, islastorg 1 and a pid equal to the root row's id.
        assertEquals(3, rows.size());
        assertEquals(ORG, rows.get(0).getLong("org.id"));
        assertEquals(1, rows.get(0).getInt("level"));
        assertEquals("0", rows.get(0).getString("islastorg"));
        assertEquals("ORG100", rows.get(0).getString("enorgnum"));
        for (DynamicObject child : rows.subList(1, 3)) {
            assertEquals(2, child.getInt("level"));
            assertEquals("1", child.getString("islastorg"));
            assertEquals(rows.get(0).getLong("id"), child.getLong("pid"));
        }
        // PLAIN_ORG is still added as a row; the form only queues a tip naming it.
        assertEquals(List.of("Plain：请先在“基础设置>税务组织管理>纳税主体信息”中维护纳税主体信息。"), view.getMessages("tip"));

        // the picker gets the current rows; its new answer replaces them
        pick(view, node("-1", ORG, "Producer"));
        List<Map<String, String>> listNode = view.getLastShownForm().getFormShowParameter().getCustomParam("listNode");
        assertEquals(List.of("100", "200", "300"), listNode.stream().map(node -> node.get("orgid")).toList());
        assertEquals(1, view.getModel().getEntryRowCount("orgrow"));

        view.getModel().setValue("activedate", date("2024-01-01"));
        view.getModel().setValue("expdate", date("2024-12-31"));
        OperationResult result = view.invokeOperation("save");
        assertTrue(result.isSuccess(), result.getMessage());
        // The stored record holds exactly the single row left by the last pick.
        assertEquals(1, BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(),
                "tcct_org_group_latest").getDynamicObjectCollection("orgrow").size());

        // Changing the use org clears every org row.
        view.getModel().setValue("useorg", SALE_ORG);
        assertEquals(0, view.getModel().getEntryRowCount("orgrow"));
    }

    @Test
    void remarksOfTheKeptOrgsSurviveASecondPick() {
        // group() leaves ORG at row 0 and SALE_ORG at row 1.
        FormView view = group(ORG, "2024-01-01", "2024-12-31", true);
        view.getModel().setValue("remark", "plant", 0);
        view.getModel().setValue("remark", "shop", 1);
        TreeNode root = node("-1", ORG, "Use org");
        root.addChild(node(String.valueOf(ORG), PLAIN_ORG, "Plain"));
        // The new tree keeps ORG but swaps SALE_ORG for PLAIN_ORG.
        pick(view, root);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("orgrow");
        assertEquals(PLAIN_ORG, rows.get(1).getLong("org.id"));
        // The new row starts with no remark, while ORG's remark "plant" survives, as the stored
        // row shows after save.
        assertEquals(null, rows.get(1).get("remark"));
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals("plant", BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(),
                "tcct_org_group_latest").getDynamicObjectCollection("orgrow").get(0).getString("remark"));
    }

    @Test
    void saveRefusesNoConsumptionTaxNoRowsBadDatesAndAnOverlap() {
        // PLAIN_ORG as the use org is refused at save for lacking a consumption-tax card.
        String noXfs = group(PLAIN_ORG, "2024-01-01", "2024-12-31", true).invokeOperation("save").getMessage();
        assertTrue(noXfs.contains("税务主体未启用或消费税卡片未启用"), noXfs);
        String noRows = group(ORG, "2024-01-01", "2024-12-31", false).invokeOperation("save").getMessage();
        assertTrue(noRows.contains("未设置生产企业关联的的销售组织"), noRows);
        // An end date equal to the start date is refused, so the end must fall after the start.
        String sameDay = group(ORG, "2024-01-01", "2024-01-01", true).invokeOperation("save").getMessage();
        assertTrue(sameDay.contains("生效日期止不能小于生效日期止"), sameDay);

        assertTrue(group(ORG, "2024-01-01", "2024-06-01", true).invokeOperation("save").isSuccess());
        // The first range ends on 1 June, so a range starting on 1 May overlaps it and is refused;
        // the message names the use org, Producer.
        OperationResult overlap = group(ORG, "2024-05-01", "2024-12-31", true).invokeOperation("save");
        assertFalse(overlap.isSuccess());
        assertTrue(overlap.getMessage().contains("Producer：生效日期起止范围内已存在相同的配置"), overlap.getMessage());
        // ranges that only touch are allowed, and another use org has its own groups
        assertTrue(group(ORG, "2024-06-01", "2024-12-31", true).invokeOperation("save").isSuccess());
        // SALE_ORG's groups are checked on their own, so dates already used by ORG's groups still
        // pass.
        assertTrue(group(SALE_ORG, "2024-01-01", "2024-12-31", true).invokeOperation("save").isSuccess());
    }
}
