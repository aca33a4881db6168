// Stand-in for the host platform's query service: flat rows read from the in-memory store, keyed by the
// select list ("a.b", "x as y"; one row per entry row when an entry field is selected). See
// kd.bos.orm.query.QueryEngine for how paths, entries and filters are evaluated.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return QueryEngine.query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return QueryEngine.query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters,
            String orderBy) {
        return QueryEngine.query(entity, fields, filters, orderBy, -1);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = QueryEngine.query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !QueryEngine.records(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return MemoryStore.load(entity, pk) != null;
    }

    /**
     * Rows are read into memory at once and algoKey is ignored, while the platform's DataSet is a
     * stream that the caller reads through and must close.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
            String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : QueryEngine.query(entity, fields, filters, orderBy, -1)) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String key : row.keys()) {
                values.put(key, row.get(key));
            }
            rows.add(values);
        }
        return new DataSet(rows);
    }
}
