// Stand-in for the host platform's business data service: whole records of the in-memory store
// (kd.bos.orm.MemoryStore), as fresh copies. With a field list only those fields (by their first path
// segment, so "org.id" keeps "org") and "id" are filled; saving such an object updates only them.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** A new, empty object of the entity (id 0 until it is saved). */
    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set("id", 0L);
        return obj;
    }

    /** The records with these pks (those that exist), in the order of the pks. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = MemoryStore.load(type.getName(), pk);
            if (record != null) {
                result.add(record);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : QueryEngine.records(entity, filters)) {
            result.add(only(record, fields));
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** The record with that pk, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return MemoryStore.load(entity, pk);
    }

    /** The first matching record, or null. */
    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> records = QueryEngine.records(entity, filters);
        return records.isEmpty() ? null : records.get(0);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject record = loadSingle(entity, filters);
        return record == null ? null : only(record, fields);
    }

    /**
     * This stub ignores the cache and queries the store on each call, as loadSingle with a field
     * list does, while the platform's version reads through its cache.
     */
    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    private static DynamicObject only(DynamicObject record, String fields) {
        DynamicObject result = new DynamicObject(record.getDataEntityType());
        result.set("id", record.get("id"));
        for (String[] field : QueryEngine.parseSelect(fields)) {
            String key = field[0].split("\\.")[0];
            if (record.containsProperty(key)) {
                result.set(key, record.get(key));
            }
        }
        return result;
    }
}
