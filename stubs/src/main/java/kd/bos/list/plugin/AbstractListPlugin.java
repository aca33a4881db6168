// Stand-in for the host platform's list plug-in base: adds the list's events and its selection and
// filter-panel conditions (the view is a kd.bos.mvc.list.ListView).
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    /** The rows the user selected in the list. */
    public ListSelectedRowCollection getSelectedRows() {
        return listView().getSelectedRows();
    }

    /** The conditions of the list's filter panel. */
    public ControlFilters getControlFilters() {
        return listView().getControlFilters();
    }

    /** The main orgs chosen in the filter panel (its "org.id" condition). */
    public List<Long> getSelectedMainOrgIds() {
        List<Long> orgIds = new ArrayList<>();
        ControlFilter orgFilter = getControlFilters().getFilters().get("org.id");
        if (orgFilter != null && orgFilter.getValue() != null) {
            for (Object value : orgFilter.getValue()) {
                if (value != null && !value.toString().isEmpty()) {
                    orgIds.add(Long.valueOf(value.toString()));
                }
            }
        }
        return orgIds;
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    private ListView listView() {
        return (ListView) getView();
    }
}
