// Stand-in for the host platform's list data provider: the rows a list shows, i.e. the records of the
// list's entity that pass its filters, each loaded whole (a copy). A plug-in may subclass it and
// post-process getData's rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {

    private String entityId;
    private List<QFilter> filters = new ArrayList<>();

    /** Stand-in: the list's entity and filters, set by the list before it fetches. */
    public void setQuery(String entityId, List<QFilter> filters) {
        this.entityId = entityId;
        this.filters = filters;
    }

    /** The rows from start, at most limit of them. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (entityId == null) {
            return rows;
        }
        DynamicObjectCollection ids = QueryServiceHelper.query(entityId, "id", filters.toArray(new QFilter[0]));
        for (int i = start; i < ids.size() && i - start < limit; i++) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(ids.get(i).get("id"), entityId);
            if (record != null) {
                rows.add(record);
            }
        }
        return rows;
    }
}
