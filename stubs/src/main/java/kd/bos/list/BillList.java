// Stand-in for the host platform's bill list control: the rows of an entity (a list view's own list,
// or a list embedded in a form), the set-filter listeners, and the rows the user selected.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillList extends Control {

    private String entityId;
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentSelectedRow;
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    /** The entity listed (null for an embedded list whose entity the caller has not set). */
    public String getEntityId() {
        return entityId;
    }

    /** Stand-in: the entity listed. */
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        if (!setFilterListeners.contains(listener)) {
            setFilterListeners.add(listener);
        }
    }

    /**
     * Loads the rows again: the view's list filters, then setFilter on the listeners (their custom
     * filters are added), then the view's data provider fetches the records that pass.
     */
    public void refresh() {
        FormView view = (FormView) getView();
        List<QFilter> all = new ArrayList<>(view.getListFilters());
        SetFilterEvent event = new SetFilterEvent(this);
        for (SetFilterListener listener : new ArrayList<>(setFilterListeners)) {
            listener.setFilter(event);
        }
        all.addAll(event.getCustomQFilters());
        ListDataProvider provider = view.createListDataProvider(this);
        provider.setQuery(entityId, all);
        // All rows that pass the filters are fetched in one call in this stub, whereas the
        // platform's list loads its rows a page at a time.
        rows = provider.getData(0, Integer.MAX_VALUE);
    }

    /** Stand-in: the rows of the last load. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The row the user clicked last (the last selected row). */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRow;
    }

    /**
     * Stand-in: the user selects the records with these pks (of the listed entity; bill number and
     * status are read from each record). The last one becomes the current row.
     */
    public void selectRows(Object... pks) {
        ListSelectedRowCollection selection = new ListSelectedRowCollection();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject record = entityId == null ? null : BusinessDataServiceHelper.loadSingle(pk, entityId);
            if (record != null) {
                row.setBillNo(record.getString("billno"));
                row.setBillStatus(record.getString("billstatus"));
            }
            selection.add(row);
        }
        selectedRows = selection;
        currentSelectedRow = selection.isEmpty() ? null : selection.get(selection.size() - 1);
    }
}
