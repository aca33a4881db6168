/*
 * Lets a user pick organizations in a modal selector and rebuilds the tree entry grid orgrow from
 * the tree nodes it returns. Clicking the orgselect toolbar item sends every current row to the
 * selector as a string map. When the selector closes, closedCallBack deletes all rows and keeps
 * each old row's remark keyed by org id. It then loads the org ids that have a tctb_tax_main
 * record with billstatus C and calls createNewEntryRow, which adds the nodes depth-first with ids,
 * parent links and levels. createNewEntryRow shows a tip for each org not in that set, and
 * changing useorg empties the grid.
 */
package kd.taxc.tcct.formplugin.liquor;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgGroupTcctFormPlugin extends AbstractFormPlugin
        implements ICloseCallBack, UploadListener, AttachmentMarkListener, RowClickEventListener {

    /**
     * Holds org ids from tctb_tax_main rows with billstatus C. It stays null until closedCallBack
     * fills it, and createNewEntryRow reads it, so rows can only be built after this set is
     * loaded.
     */
    private Set<String> tctbTaxMainSet = null;

    private static final String ENTRYGRID_NAME = "orgrow";

    public static final String ORGSELECT_FORM = "tctb_liquor_group_select";

    /**
     * Entity key passed to DBServiceHelper.genLongIds when ids are generated in bulk for new grid
     * rows.
     */
    private static final String GROUP_ORGROW = "tcct_org_group_latest.orgrow";

    private static final String ITEM_ORGSELECT = "orgselect";

    private static final String FIELD_PARENTID = "parentid";

    private static final String FIELD_REMARK = "remark";

    private static final String FIELD_LEVEL = "level";

    private static final String FIELD_ORGID = "org";

    private static final String SOR_FIELD_ORGID = "orgid";

    private static final String FIELD_ORGCODE = "enorgnum";

    private static final String SOR_FIELD_ORGCODE = "orgcode";

    private static final String FIELD_ORGNAME = "enorgname";

    private static final String SOR_FIELD_ORGNAME = "orgname";

    private static final String FIELD_LEVEL_NAME = "levelname";

    private static final String ID = "id";

    private static final String PID = "pid";

    private static final String ISGROUPNODE = "isgroupnode";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listens to the advcontoolbarap toolbar; itemClick acts only on its orgselect item.
        this.addItemClickListeners("advcontoolbarap");
        TreeEntryGrid entryGrid = this.getView().getControl(ENTRYGRID_NAME);
        entryGrid.addRowClickListener(this);
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (ITEM_ORGSELECT.equals(itemKey)) {
            // Passing 0 makes getEntryEntity return every row rather than a single one, so the
            // selector sees all orgs currently in the grid.
            List<Map<String, String>> listNode = getEntryEntity(0);
            // orgNodes is null, so only the listNode custom parameter is set; the selector's
            // return comes back to closedCallBack under action id orgselect.
            showForm(ORGSELECT_FORM, null, listNode, "orgselect");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("orgselect".equals(actionId)) {
            List<TreeNode> listNode = (List<TreeNode>) event.getReturnData();
            // When the selector returns nothing, the grid is left as it was.
            if (listNode == null)
                return;
            IDataModel model = this.getModel();
            int count = model.getEntryRowCount(ENTRYGRID_NAME);
            // Takes remark and level from the current rows, keyed by org id, before they are
            // deleted; createNewEntryRow later restores only the remark.
            Map<String, Map<String, Object>> oldValueMap = new HashMap<>(count);
            for (int i = 0; i < count; i++) {
                Object orgIdObj = model.getValue("org", i);
                if (orgIdObj != null) {
                    String orgId = orgIdObj.toString();
                    // The org cell may hold a base data object or a plain value. For an object its
                    // id is used, so the key can match node.getId().
                    if (orgIdObj instanceof DynamicObject) {
                        DynamicObject org = (DynamicObject) orgIdObj;
                        orgId = org.getString("id");
                    }
                    Object remark = model.getValue("remark", i);
                    Object level = model.getValue("level", i);
                    Map<String, Object> map = new HashMap<>();
                    map.put("remark", remark);
                    map.put("level", level);
                    oldValueMap.put(orgId, map);
                }
            }
            // Removes every row; the collection fetched next is used only for its row type.
            getModel().deleteEntryData(ENTRYGRID_NAME);
            DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity(ENTRYGRID_NAME);
            QFilter statusFilter = new QFilter("billstatus", "=", "C");
            tctbTaxMainSet = new HashSet<String>();
            // Fills tctbTaxMainSet with the orgid of each tctb_tax_main row with billstatus C;
            // try-with-resources closes the DataSet.
            try (DataSet tctbTaxMainDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "tctb_tax_main", "orgid", new QFilter[] { statusFilter }, "")) {
                for (Row row : tctbTaxMainDataSet) {
                    tctbTaxMainSet.add(row.getString("orgid"));
                }
            }
            // Top-level nodes start at level 1 with no parent row id.
            createNewEntryRow(dynamicObjectCollection.getDynamicObjectType(), listNode, 1, null,
                    null, oldValueMap);

            TreeEntryGrid treeEntry = this.getView().getControl(ENTRYGRID_NAME);
            // Expands the tree so the newly added child rows are visible.
            treeEntry.setCollapse(false);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // A change to useorg empties the grid and refreshes it; changes to other properties do
        // nothing here.
        if ("useorg".equals(name)) {
            getModel().deleteEntryData(ENTRYGRID_NAME);
            this.getView().updateView(ENTRYGRID_NAME);
            return;
        }
    }

    /**
     * Adds one row per node depth-first: a node's row is created, then its children are added at
     * level + 1 with pid set to that row's generated id. For example, A with child B gives A at
     * level 1 with pid null, then B at level 2 with pid equal to A's id. collectOrg is set to the
     * id of each level-1 node and passed down the recursion.
     */
    private void createNewEntryRow(DynamicObjectType dynamicObjectType, List<TreeNode> listNode, int level, Long pid,
            String collectOrg, Map<String, Map<String, Object>> oldValueMap) {
        if (listNode == null || listNode.isEmpty()) {
            return;
        }
        TreeEntryGrid treeEntry = this.getView().getControl(ENTRYGRID_NAME);

        ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // Generates one id per node in this list up front. pkIndex moves in step with the loop, so
        // pks[pkIndex] is always the current node's row id.
        long[] pks = DBServiceHelper.genLongIds(GROUP_ORGROW, listNode.size());
        int pkIndex = 0;
        for (TreeNode node : listNode) {
            DynamicObject dd = new DynamicObject(dynamicObjectType);
            boolean isgroupnode = false;
            dd.set(ID, pks[pkIndex]);
            dd.set(PID, pid);
            dd.set(ISGROUPNODE, isgroupnode);
            // Appends the row and returns its index; the setValue calls below write into that row.
            int index = this.getModel().createNewEntryRow(ENTRYGRID_NAME, dd);

            // Node data is read as a string map; orgcode supplies the org number.
            Map<String, String> data = (Map<String, String>) node.getData();
            this.getModel().setValue(FIELD_ORGCODE, data.get(SOR_FIELD_ORGCODE), index);
            this.getModel().setValue(FIELD_ORGID, node.getId(), index);
            this.getModel().setValue(FIELD_ORGNAME, node.getText(), index);
            this.getModel().setValue(FIELD_PARENTID, node.getParentid(), index);
            this.getModel().setValue(FIELD_LEVEL, level, index);
            // levelname receives the same numeric level as level.
            this.getModel().setValue(FIELD_LEVEL_NAME, level, index);

            if (level == 1) {
                collectOrg = node.getId();
            }
            // The remark comes back only if the org was in the grid before the rebuild; level
            // always comes from the tree depth.
            Map<String, Object> oldMap = oldValueMap.get(node.getId());
            if (oldMap != null) {
                this.getModel().setValue(FIELD_REMARK, oldMap.get(FIELD_REMARK), index);
            }
            // Writes isgroupnode = false straight to the client cell of this row.
            client.setEntryFieldValue(treeEntry, ISGROUPNODE, index, isgroupnode);

            // Children are added before islastorg is set. Nodes with children get "0" and leaves
            // get "1".
            if (node.getChildren() != null && node.getChildren().size() > 0) {
                createNewEntryRow(dynamicObjectType, node.getChildren(), level + 1, pks[pkIndex], collectOrg,
                        oldValueMap);
                this.getModel().setValue("islastorg", "0", index);

            } else {
                this.getModel().setValue("islastorg", "1", index);
            }
            // Each listed org without a matching tax-main id produces its own tip, so several
            // missing orgs give several tips.
            if (!tctbTaxMainSet.contains(node.getId())) {
                this.getView().showTipNotification(ResManager.loadKDString("%s：请先在“基础设置>税务组织管理>纳税主体信息”中维护纳税主体信息。",
                        "OrgGroupTcctForm_0", "taxc-tcct", new Object[] { node.getText() }));
            }

            pkIndex++;
        }
    }

    /**
     * A selectRow above 0 returns only that row, while 0 or less returns all rows. An index past
     * the end makes entryList.get throw.
     */
    public List<Map<String, String>> getEntryEntity(int selectRow) {
        List<Map<String, String>> listNode = new ArrayList<>();
        DynamicObjectCollection entryList = getModel().getEntryEntity(ENTRYGRID_NAME);
        if (entryList != null) {
            if (selectRow > 0) {
                DynamicObject obj = entryList.get(selectRow);
                Map<String, String> map = buildNodeByObject(obj);
                listNode.add(map);
            } else {
                for (DynamicObject obj : entryList) {
                    Map<String, String> map = buildNodeByObject(obj);
                    listNode.add(map);
                }
            }
        }
        return listNode;
    }

    /**
     * Turns a grid row into the map the selector reads: orgid, orgname, orgcode from org.number,
     * and parentid. orgid comes from the org object's id, otherwise from the row's own id.
     */
    public Map<String, String> buildNodeByObject(DynamicObject obj) {
        Map<String, String> node = new HashMap<String, String>();
        Object orgIdObj = obj.get(FIELD_ORGID);
        if (orgIdObj instanceof DynamicObject) {
            DynamicObject org = (DynamicObject) orgIdObj;
            node.put(SOR_FIELD_ORGID, org.getString("id"));
        } else {
            node.put(SOR_FIELD_ORGID, obj.getString(ID));
        }
        node.put(SOR_FIELD_ORGNAME, obj.getString(FIELD_ORGNAME));
        node.put(SOR_FIELD_ORGCODE, obj.getString(FIELD_ORGID + ".number"));
        String parentid = obj.getString(FIELD_PARENTID);
        Object parentObj = obj.get(FIELD_PARENTID);
        if (parentObj instanceof DynamicObject) {
            DynamicObject org = (DynamicObject) parentObj;
            parentid = org.getString("id");
        }
        // A row with no parent is given "-1".
        if (parentid == null) {
            parentid = "-1";
        }
        node.put(FIELD_PARENTID, parentid);
        return node;
    }

    /**
     * Opens formId as a modal, adding each node list as a custom parameter only when it is
     * non-null. callBackName becomes the action id seen in closedCallBack.
     */
    public void showForm(String formId, List<Map<String, String>> orgNodes, List<Map<String, String>> listNodes,
            String callBackName) {
        CloseCallBack closeCallBack = new CloseCallBack(this, callBackName);
        FormShowParameter showParameter = new FormShowParameter();
        if (orgNodes != null)
            showParameter.setCustomParam("orgNode", orgNodes);
        if (listNodes != null)
            showParameter.setCustomParam("listNode", listNodes);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

}
