// Stand-in for the host platform's form data model: one DynamicObject (the header) and its entry rows.
//
// setValue is a user's (or a plug-in's) edit: the value is converted as the field would store it, and
// when it really changes (a reference: another pk; a decimal: another amount) propertyChanged reaches
// every plug-in of the form at once, also from inside a handler, except between beginInit and endInit.
// fillRows is a user's fill or paste of one value into several entry rows: one propertyChanged with a
// change per row.
//
// The model has no schema, so conversion goes by the value:
// - a DynamicObject is a reference and stays one;
// - a Long is a reference id, read as DynamicObject reads a bare id: the stored record, or an object
//   holding only the id when the store has none (0: empty); a String of digits is a reference when the
//   field is one (it holds a record, or the schema names it) and a stored record has that id, else it
//   stays text (a combo's "1"). Fields named "id" or "...id" (sourceid,
//   pricingresultid) hold plain ids: never resolved, and 0 when empty, unless the module's schema
//   names them reference fields of the entity (ModuleMetadata.referenceFields, e.g. materieid);
// - an Object[] fills a multi-select base-data field: one row per pk (fbasedataid_id, and fbasedataid
//   when the record exists);
// - Integer, Short, Double and Float become BigDecimal; a String becomes a BigDecimal when the field
//   held a BigDecimal or the text is a number with a decimal point ("0.50");
// - "" empties a field that held a non-text value.
// getValue reads a stored bare Long of a field as the record when the store has one.
//
// Entry fields: with a row, the field is looked up in the entry that was touched last (created a row,
// read, cleared, counted) when its rows hold it, else in the entry whose rows hold it (or whose
// decimal fields in the metadata name it), else in the entry touched last. Without a row a field is
// the header's, except through an entry grid's model (entryModel), where it is the entry's at its
// current row. A sub-entry (the metadata's subentry.<entry>) has the rows under its parent entry's
// current row.
package kd.bos.mvc.form;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.ModuleMetadata;

public class FormModel implements IDataModel {

    private final FormView view;
    private DynamicObject data;
    private int initLevel;
    private boolean dataChanged;
    private String lastEntry;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private List<ChangeData> filling;

    public FormModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    public DynamicObjectType getDataEntityType() {
        return data.getDataEntityType();
    }

    /** Stand-in: the view shows another object (new, loaded or refreshed). */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        this.lastEntry = null;
        this.currentRows.clear();
        this.dataChanged = false;
    }

    @Override
    public Object getValue(String key) {
        return read(data, key);
    }

    @Override
    public Object getValue(String key, int row) {
        return row < 0 ? getValue(key) : read(row(key, row), key);
    }

    @Override
    public void setValue(String key, Object value) {
        write(data, -1, key, value);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        if (row < 0) {
            setValue(key, value);
        } else {
            write(row(key, row), row, key, value);
        }
    }

    /**
     * Stand-in: the user fills (or pastes) one value into these rows of an entry field at once; the
     * plug-ins get one propertyChanged with a change per row whose value really changes.
     */
    public void fillRows(String key, Object value, int... rows) {
        List<ChangeData> changes = new ArrayList<>();
        filling = changes;
        try {
            for (int row : rows) {
                setValue(key, value, row);
            }
        } finally {
            filling = null;
        }
        if (!changes.isEmpty()) {
            fire(key, changes.toArray(new ChangeData[0]));
        }
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = entry(entryKey);
        rows.addNew();
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        return index;
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        DynamicObjectCollection rows = entry(entryKey);
        rows.add(row);
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        return index;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        entry(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        entry(entryKey).remove(row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entry(entryKey);
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int end) {
        DynamicObjectCollection rows = entry(entryKey);
        return rows.subList(Math.min(start, rows.size()), Math.min(end, rows.size())).toArray(new DynamicObject[0]);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return entry(entryKey).size();
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        entry(entryKey);
        currentRows.put(entryKey, row);
    }

    /** The entry's current row (the row created or set last; 0 at first). */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    /**
     * Stand-in: the model as the grid of an entry sees it (EntryGrid.getModel()): getValue(key) and
     * setValue(key, value) without a row are the entry's fields at its current row; the rest is this
     * model.
     */
    public IDataModel entryModel(String entryKey) {
        InvocationHandler handler = (proxy, method, args) -> {
            int argCount = args == null ? 0 : args.length;
            boolean rowless = "getValue".equals(method.getName()) && argCount == 1
                    || "setValue".equals(method.getName()) && argCount == 2;
            if (rowless) {
                lastEntry = entryKey;
                int row = currentRows.getOrDefault(entryKey, 0);
                DynamicObject rowData = rowsOf(entryKey).get(row);
                if (argCount == 1) {
                    return read(rowData, (String) args[0]);
                }
                write(rowData, row, (String) args[0], args[1]);
                return null;
            }
            try {
                return method.invoke(this, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        return (IDataModel) Proxy.newProxyInstance(IDataModel.class.getClassLoader(), new Class<?>[]{IDataModel.class}, handler);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntries flag is ignored in this stub, and the same header object is returned
     * either way, whereas the platform uses it to decide whether the entry rows come with the
     * data.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    private DynamicObjectCollection entry(String entryKey) {
        lastEntry = entryKey;
        return rowsOf(entryKey);
    }

    /** The entry's rows; a sub-entry's are those under its parent entry's current row. */
    private DynamicObjectCollection rowsOf(String entryKey) {
        String parent = ModuleMetadata.parentEntry(entryKey);
        DynamicObject holder = parent == null ? data : rowsOf(parent).get(currentRows.getOrDefault(parent, 0));
        return holder.getDynamicObjectCollection(entryKey);
    }

    private DynamicObject row(String key, int row) {
        String entryKey = entryHolding(key);
        if (entryKey == null) {
            entryKey = lastEntry;
        }
        if (entryKey == null) {
            throw new IllegalArgumentException("no entry holds the field " + key);
        }
        return rowsOf(entryKey).get(row);
    }

    /** The entry whose rows hold the field: the one touched last first. */
    private String entryHolding(String key) {
        if (lastEntry != null && holds(rowsOf(lastEntry), lastEntry, key)) {
            return lastEntry;
        }
        for (String k : data.keys()) {
            if (holds(data.get(k), k, key)) {
                return k;
            }
        }
        return null;
    }

    /** Whether the entry's rows hold the field, or the schema names it a decimal field of the entry. */
    private static boolean holds(Object value, String entryKey, String key) {
        if (value instanceof DynamicObjectCollection && ModuleMetadata.decimalFields(entryKey).contains(key)) {
            return true;
        }
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                if (row.containsProperty(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Object read(DynamicObject holder, String key) {
        Object value = holder.get(key);
        if (value == null && !mayReference(holder, key)) {
            return 0L;
        }
        if (value instanceof Long && mayReference(holder, key)) {
            DynamicObject record = findRecord(value);
            if (record != null) {
                holder.set(key, record);
                return record;
            }
        }
        return value;
    }

    private void write(DynamicObject holder, int row, String key, Object value) {
        Object oldValue = read(holder, key);
        Object newValue = convert(key, value, oldValue, mayReference(holder, key),
                oldValue instanceof DynamicObject || schemaReference(holder, key));
        holder.set(key, newValue);
        if (initLevel > 0 || same(oldValue, newValue)) {
            return;
        }
        dataChanged = true;
        ChangeData change = new ChangeData(row, oldValue, newValue);
        if (filling != null) {
            filling.add(change);
            return;
        }
        fire(key, change);
    }

    private void fire(String key, ChangeData... changes) {
        PropertyChangedArgs args = new PropertyChangedArgs(() -> key, changes);
        view.userAction(() -> {
            for (IFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(args);
            }
        });
    }

    private static Object convert(String key, Object value, Object oldValue, boolean mayReference, boolean reference) {
        if (value instanceof Object[]) {
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(new DynamicObjectType(key));
            for (Object pk : (Object[]) value) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid_id", pk);
                DynamicObject record = findRecord(pk);
                if (record != null) {
                    row.set("fbasedataid", record);
                }
            }
            return rows;
        }
        if (value instanceof Integer || value instanceof Short) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Long && mayReference) {
            return reference(value);
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.isEmpty()) {
                return oldValue == null || oldValue instanceof String ? value : null;
            }
            if (text.matches("-?\\d+") && reference) {
                DynamicObject record = findRecord(Long.valueOf(text));
                if (record != null) {
                    return record;
                }
            }
            if ((oldValue instanceof BigDecimal || text.matches("-?\\d*\\.\\d+")) && text.matches("-?\\d*\\.?\\d+")) {
                return new BigDecimal(text);
            }
        }
        return value;
    }

    private static boolean mayReference(String key) {
        return !key.toLowerCase().endsWith("id");
    }

    /** A key ending in "id" is a reference too when the schema names it one of the holder's entity. */
    private static boolean mayReference(DynamicObject holder, String key) {
        return mayReference(key) || schemaReference(holder, key);
    }

    private static boolean schemaReference(DynamicObject holder, String key) {
        return holder.getDataEntityType() != null
                && ModuleMetadata.referenceFields(holder.getDataEntityType().getName()).contains(key);
    }

    /** A bare id read as a reference, as DynamicObject reads it: the stored record, an object holding
     *  only the id when there is none, null for 0. */
    private static DynamicObject reference(Object id) {
        DynamicObject probe = new DynamicObject(new DynamicObjectType(null));
        probe.set("ref", id);
        return probe.getDynamicObject("ref");
    }

    /** The stored record with that id, or null. */
    private static DynamicObject findRecord(Object id) {
        DynamicObject record = reference(id);
        return record == null || record.getDataEntityType() == null || record.getDataEntityType().getName() == null
                ? null : record;
    }

    private static boolean same(Object oldValue, Object newValue) {
        if (isEmpty(oldValue) || isEmpty(newValue)) {
            return isEmpty(oldValue) && isEmpty(newValue);
        }
        if (oldValue instanceof DynamicObject || newValue instanceof DynamicObject) {
            return String.valueOf(idOf(oldValue)).equals(String.valueOf(idOf(newValue)));
        }
        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0;
        }
        return Objects.equals(oldValue, newValue);
    }

    private static boolean isEmpty(Object value) {
        return value == null || "".equals(value);
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
