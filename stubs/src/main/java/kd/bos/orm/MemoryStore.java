// Stand-in for the host platform's database: the one in-memory store of the stand-in (one per JVM).
//
// Records are kept per table (an entity's table is kd.bos.metadata.ModuleMetadata.tableOf(entity), so
// entities sharing a table share records), keyed by their primary key "id". Ids are unique across the
// whole store (kd.bos.id.ID.genLongId()). A stored record is a copy: reading gives a fresh copy typed as
// the entity asked for, saving stores a copy. Writes made inside a transaction (kd.bos.db.tx.TX) are
// logged so that a rollback undoes them.
//
// Only the data layer's helpers (BusinessDataServiceHelper, QueryServiceHelper, SaveServiceHelper,
// DeleteServiceHelper, ORM) use this class. For tests: MemoryStore.reset() empties the store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.metadata.ModuleMetadata;

public final class MemoryStore {

    /** table -> id -> stored record (its type names the entity it was saved under). */
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    /** id -> table, for resolving a bare id. */
    private static final Map<Long, String> TABLE_OF_ID = new HashMap<>();

    private MemoryStore() {
    }

    /** Stand-in entry point for tests: empties the store. */
    public static synchronized void reset() {
        TABLES.clear();
        TABLE_OF_ID.clear();
    }

    /** The id as a long: a number, a numeric string, or the pk of a DynamicObject; 0 otherwise. */
    public static long toId(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    /** A copy of the record with that id, in whichever table it is, or null. */
    public static synchronized DynamicObject findById(Object id) {
        long key = toId(id);
        String table = TABLE_OF_ID.get(key);
        return table == null ? null : TABLES.get(table).get(key).copy();
    }

    /** A copy of the record with that id among the entity's records, or null. */
    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject record = table(entity).get(toId(id));
        return record == null ? null : record.copyAs(EntityMetadataCache.getDataEntityType(entity));
    }

    /** Copies of all records of the entity (of its table), in the order they were first saved. */
    public static synchronized List<DynamicObject> records(String entity) {
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            copies.add(record.copyAs(EntityMetadataCache.getDataEntityType(entity)));
        }
        return copies;
    }

    /**
     * Inserts or updates the object by its id (an update keeps the stored fields the object does not
     * hold, as when it was loaded with a field list). An id that is 0 or null (on the object and on each entry
     * row) is first set from ID.genLongId(), on the given object itself.
     */
    public static synchronized void save(String entity, DynamicObject obj) {
        assignIds(obj);
        long id = toId(obj.getPkValue());
        String table = ModuleMetadata.tableOf(entity);
        DynamicObject stored = obj.copyAs(EntityMetadataCache.getDataEntityType(entity));
        DynamicObject before = table(entity).get(id);
        if (before != null) {
            stored.fillMissing(before);
        }
        table(entity).put(id, stored);
        TABLE_OF_ID.put(id, table);
        TX.logWrite(() -> restore(table, id, before));
    }

    /** Deletes the entity's record with that id; true when there was one. */
    public static synchronized boolean delete(String entity, Object pk) {
        long id = toId(pk);
        String table = ModuleMetadata.tableOf(entity);
        DynamicObject before = table(entity).remove(id);
        if (before == null) {
            return false;
        }
        TABLE_OF_ID.remove(id);
        TX.logWrite(() -> restore(table, id, before));
        return true;
    }

    /** Copies of all records of the store. */
    public static synchronized List<DynamicObject> allRecords() {
        List<DynamicObject> copies = new ArrayList<>();
        for (Map<Long, DynamicObject> table : TABLES.values()) {
            for (DynamicObject record : table.values()) {
                copies.add(record.copy());
            }
        }
        return copies;
    }

    /** True when some record of the store holds the id in one of its fields (see DynamicObject.refersTo). */
    public static synchronized boolean isReferenced(Object pk) {
        long id = toId(pk);
        for (Map<Long, DynamicObject> table : TABLES.values()) {
            for (DynamicObject record : table.values()) {
                if (record.refersTo(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static synchronized void restore(String table, long id, DynamicObject before) {
        if (before == null) {
            TABLES.get(table).remove(id);
            TABLE_OF_ID.remove(id);
        } else {
            TABLES.get(table).put(id, before);
            TABLE_OF_ID.put(id, table);
        }
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(ModuleMetadata.tableOf(entity), t -> new LinkedHashMap<>());
    }

    private static void assignIds(DynamicObject obj) {
        if (toId(obj.get("id")) == 0L) {
            obj.set("id", ID.genLongId());
        }
        for (String key : obj.keys()) {
            Object value = obj.get(key);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }
}
