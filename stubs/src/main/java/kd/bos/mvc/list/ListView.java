// Stand-in for the host platform's list view: the list of an entity (ListShowParameter.getBillFormId)
// with the plug-ins the module's metadata binds to that list (ModuleMetadata.listPlugins), its own
// BillList ("billlistap"), the filter panel's conditions and, for a tree list, a tree model.
//
// Entry points for the caller of the stand-in, besides those of FormView:
//   ListView.openList(entity, customParams)   opens the list
//   view.selectRows(pks...)                   the user selects these records (operations run on them)
//   view.returnSelectedRows()                 a picker list: the selection (a ListSelectedRowCollection)
//                                             goes back to the opener, and the list closes
//   view.billListHyperLinkClick(pk, field)    clicks the link of a row: billListHyperLinkClick, then,
//                                             unless cancelled, the bill opens
//   view.getControlFilters().setFilter(field, values)   chooses filter-panel values (they filter rows)
//   view.setListColumns(columns)              the list's base columns (none unless set)
//   view.selectNode(nodeId)                   a tree list: picks a node of getTreeModel() and reloads
// Readers: getRows() (the rows loaded), getListColumns(), getSelectedRows(), getTreeModel().
//
// Opening fires initialize, registerListener, for a tree list initTreeToolbar and refreshNode, then
// the list loads: beforeCreateListColumns, setFilter (BillList listeners), beforeCreateListDataProvider,
// and the provider fetches the rows. Operations: "new" opens a new bill of the entity, "refresh"
// reloads, "close" and "donothing" as on a form; any other runs through
// OperationServiceHelper.executeOperate on the selected rows' records, then the list reloads.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.metadata.ModuleMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView {

    private final BillList billList = new BillList();
    private final ControlFilters controlFilters = new ControlFilters();
    private final TreeListModel treeModel = new TreeListModel();
    private List<IListColumn> baseColumns = new ArrayList<>();
    private List<IListColumn> listColumns = new ArrayList<>();

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent);
        billList.setKey("billlistap");
        billList.setEntityId(getEntityId());
        putControl(billList);
    }

    /** Entry point: opens the list of the entity. */
    public static ListView openList(String entity, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        return (ListView) open(parameter);
    }

    @Override
    public ListShowParameter getFormShowParameter() {
        return (ListShowParameter) super.getFormShowParameter();
    }

    /** The entity listed. */
    @Override
    public String getEntityId() {
        ListShowParameter parameter = getFormShowParameter();
        return parameter.getBillFormId() != null ? parameter.getBillFormId() : parameter.getFormId();
    }

    @Override
    protected List<String> pluginClasses() {
        return ModuleMetadata.listPlugins(getEntityId());
    }

    /** Tree events for a tree list, then the list loads. */
    @Override
    protected void showData() {
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) plugin).initTreeToolbar(new EventObject(this));
            }
        }
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) plugin).refreshNode(new RefreshNodeEvent(this));
            }
        }
        loadList();
    }

    /** Loads the list: its columns, then its rows (BillList.refresh). */
    public void loadList() {
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(billList, new ArrayList<>(baseColumns));
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListColumns(args);
            }
        }
        listColumns = args.getListColumns();
        billList.refresh();
    }

    /** The list's filters: the parameter's list filters and the filter panel's conditions. */
    @Override
    public List<QFilter> getListFilters() {
        List<QFilter> filters = getFormShowParameter().getListFilterParameter().allFilters();
        for (Map.Entry<String, ControlFilter> condition : controlFilters.getFilters().entrySet()) {
            List<Object> values = condition.getValue().getValue();
            if (values != null && !values.isEmpty()) {
                filters.add(new QFilter(condition.getKey(), "in", values));
            }
        }
        return filters;
    }

    /** beforeCreateListDataProvider on the list plug-ins; the list's own provider when none sets one. */
    @Override
    public ListDataProvider createListDataProvider(BillList list) {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(list);
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListDataProvider(args);
            }
        }
        return args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
    }

    @Override
    protected ListSelectedRowCollection getSelectedRowsOfOperation() {
        return billList.getSelectedRows();
    }

    @Override
    public OperationResult executeOperation(FormOperate operate) {
        String key = operate.getOperateKey();
        switch (key) {
            case "new":
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(getEntityId());
                parameter.setStatus(OperationStatus.ADDNEW);
                showForm(parameter);
                return new OperationResult();
            case "refresh":
                loadList();
                return new OperationResult();
            case "close":
            case "donothing":
                return super.executeOperation(operate);
            default:
                OperationResult result = OperationServiceHelper.executeOperate(key, getEntityId(),
                        operate.getListSelectedData().getPrimaryKeyValues(), operate.getOption());
                loadList();
                return result;
        }
    }

    // ---- stand-in entry points and readers ----

    public void selectRows(Object... pks) {
        billList.selectRows(pks);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return billList.getSelectedRows();
    }

    /** The user confirms a picker list: the selected rows go back to the opener and the list closes. */
    public void returnSelectedRows() {
        act(() -> {
            returnDataToParent(new ListSelectedRowCollection(getSelectedRows()));
            close();
        });
    }

    public void billListHyperLinkClick(Object pk, String fieldName) {
        act(() -> {
            selectRows(pk);
            HyperLinkClickArgs args = new HyperLinkClickArgs(billList, fieldName);
            for (IFormPlugin plugin : getPlugins()) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
                }
            }
            if (!args.isCancel()) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(getEntityId());
                parameter.setPkId(pk);
                showForm(parameter);
            }
        });
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public void setListColumns(List<IListColumn> columns) {
        this.baseColumns = new ArrayList<>(columns);
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    public void selectNode(String nodeId) {
        act(() -> {
            treeModel.setCurrentNodeId(nodeId);
            loadList();
        });
    }

    public DynamicObjectCollection getRows() {
        return billList.getRows();
    }
}
