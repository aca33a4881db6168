// Stand-in for the host platform's data object: schemaless (any key can be read or written), typed by
// the DynamicObjectType that names its entity (main object) or its entry (entry row).
//
// How values are read:
// - An entry (or multi-basedata) collection is created empty on first read by getDynamicObjectCollection;
//   having no schema, it is always a MulBasedataDynamicObjectCollection, which serves as either.
// - A reference (basedata) field holds a DynamicObject or a bare Long id. A dotted path ("org.name",
//   "entryentity.material.number") reads through it: a DynamicObject is read directly, a bare id is
//   resolved by finding the record with that id in the store (MemoryStore.findById); "x.id" of a bare
//   id is the id itself. Through a collection the path reads the first row.
// - A record loaded from the store holds its references as links to the referenced records; the first
//   read of such a field loads the referenced record afresh from the store.
// - In a multi-basedata row "fbasedataid" and "fbasedataid_id" (any "x" and "x_id") read each other:
//   "x_id" gives the id of the reference "x", "x" gives the id held under "x_id".
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.metadata.ModuleMetadata;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The value of the primary key field "id" (0 when not set). */
    public Object getPkValue() {
        Object id = get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key);
    }

    /**
     * This stub accepts any key. The platform's DynamicObject accepts only the properties its type
     * defines and throws for any other.
     */
    public void set(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        if (values.containsKey(key)) {
            Object value = values.get(key);
            if (value instanceof Link) {
                value = ((Link) value).resolve();
                values.put(key, value);
            }
            return value;
        }
        if (key.endsWith("_id")) {
            String base = key.substring(0, key.length() - 3);
            if (values.containsKey(base)) {
                return idOf(get(base));
            }
        }
        if (values.containsKey(key + "_id")) {
            return values.get(key + "_id");
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            return readThrough(get(key.substring(0, dot)), key.substring(dot + 1));
        }
        // A key that is not held gives null here, or zero for a decimal field of the module's
        // metadata. The platform's DynamicObject instead throws for a property its type does not
        // define.
        return type != null && ModuleMetadata.decimalFields(type.getName()).contains(key) ? BigDecimal.ZERO : null;
    }

    /** Reads a (dotted) path below a value: a DynamicObject, a bare id of a record, or a collection. */
    private static Object readThrough(Object head, String rest) {
        if (head instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) head;
            return rows.isEmpty() ? null : rows.get(0).get(rest);
        }
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head == null) {
            return null;
        }
        if ("id".equals(rest)) {
            return head;
        }
        DynamicObject record = MemoryStore.findById(head);
        return record == null ? null : record.get(rest);
    }

    /** The id of a reference value: the pk of a DynamicObject, or the bare id itself. */
    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public String getString(String key) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public long getLong(String key) {
        Object value = idOf(get(key));
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return new BigDecimal(((String) value).trim()).longValue();
        }
        return 0L;
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || (value instanceof String && !((String) value).trim().isEmpty())) {
            return new BigDecimal(value.toString().trim());
        }
        return BigDecimal.ZERO;
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return (Date) value;
    }

    /** The referenced object; a bare id is resolved from the store (an object holding only the id when
     *  the store has no such record). */
    public DynamicObject getDynamicObject(String key) {
        Object value = get(key);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            return rows.isEmpty() ? null : rows.get(0);
        }
        DynamicObject record = MemoryStore.findById(value);
        if (record == null) {
            if (MemoryStore.toId(value) == 0L) {
                return null;
            }
            record = new DynamicObject(new DynamicObjectType(null));
            record.set("id", value);
        }
        if (values.containsKey(key)) {
            values.put(key, record);
        }
        return record;
    }

    /** The entry (or multi-basedata) rows under the key, created empty on first read (and kept only
     *  under a plain key: a dotted path reads through a reference that may change). */
    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object value = get(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(new DynamicObjectType(key));
        if (key.indexOf('.') < 0) {
            values.put(key, rows);
        }
        return rows;
    }

    /** Stand-in: the keys that hold a value, in the order they were first set. */
    public Iterable<String> keys() {
        return values.keySet();
    }

    /**
     * Stand-in: a deep copy as the store keeps it and hands it out. Entry rows are copied; a reference
     * held as a DynamicObject becomes a link to the record with its id (read afresh from the store on
     * first access, or this copy of it when the store has none); bare ids stay as they are.
     */
    public DynamicObject copy() {
        return copyAs(type);
    }

    /**
     * Stand-in: takes the other object's values for the keys this one does not hold (the store keeps the
     * other fields of a record when a partly loaded object is saved over it).
     */
    public void fillMissing(DynamicObject other) {
        for (Map.Entry<String, Object> e : other.values.entrySet()) {
            if (!values.containsKey(e.getKey())) {
                values.put(e.getKey(), e.getValue());
            }
        }
    }

    /** Stand-in: true when a field of this object or of its entry rows (other than "id") holds the id,
     *  as a reference or as a bare id. */
    public boolean refersTo(long id) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.refersTo(id)) {
                        return true;
                    }
                }
            } else if (!"id".equals(e.getKey()) && MemoryStore.toId(value instanceof Link ? ((Link) value).id : value) == id) {
                return true;
            }
        }
        return false;
    }

    /** Stand-in: as {@link #copy()}, typed as the given type (entities sharing one table). */
    public DynamicObject copyAs(DynamicObjectType asType) {
        DynamicObject copy = new DynamicObject(asType);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            copy.values.put(e.getKey(), copyValue(e.getValue()));
        }
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = value instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection(rows.getDynamicObjectType())
                    : new DynamicObjectCollection(rows.getDynamicObjectType());
            for (DynamicObject row : rows) {
                copy.add(row.copy());
            }
            return copy;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return new Link(ref.getPkValue(), ref.copy());
        }
        return value;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }

    /** A reference kept by a copy: resolved from the store on first read. */
    private static final class Link implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Object id;
        private final DynamicObject fallback;

        Link(Object id, DynamicObject fallback) {
            this.id = id;
            this.fallback = fallback;
        }

        DynamicObject resolve() {
            DynamicObject record = MemoryStore.findById(id);
            return record == null ? fallback.copy() : record;
        }
    }
}
