// Stand-in for the host platform's ORM: reads whole records of the in-memory store.
package kd.bos.orm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** The first matching record (a copy that can be changed and saved), or null. */
    public DynamicObject queryOne(String entity, QFilter[] filters) {
        List<DynamicObject> records = QueryEngine.records(entity, filters);
        return records.isEmpty() ? null : records.get(0);
    }
}
