// Stand-in for the host platform's query engine: evaluates filters and select lists over the records of
// the in-memory store (kd.bos.orm.MemoryStore).
//
// A path ("org.id", "entryentity.material.number", "peekrule.fbasedataid") is read segment by segment:
// through a reference (a DynamicObject, or a bare id resolved in the store; "x.id" of a bare id is the id
// itself) and through an entry collection, where one row is chosen. A query considers every choice of
// rows for the entries its paths cross: conditions on one entry hold on the same row, and a select list
// naming an entry field gives one flat row per entry row (a row with nulls when the entry is empty).
// Selecting a reference or an entry itself yields its id.
// Unset values: "= null" means "is null"; an unset stored value equals null, "", 0 and false (the
// database's defaults); "!=" and "not in" hold for it; <, <=, >, >= with an unset side are false.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public final class QueryEngine {

    private QueryEngine() {
    }

    /** Copies of the entity's records that match all filters (null filters are skipped). */
    public static List<DynamicObject> records(String entity, QFilter[] filters) {
        List<QFilter> list = filters(filters);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : MemoryStore.records(entity)) {
            if (matches(record, new LinkedHashMap<>(), list)) {
                result.add(record);
            }
        }
        return result;
    }

    /**
     * Flat rows of the entity keyed by the select list ("a.b", "x as y"), one per matching choice of
     * rows of the selected entries, sorted by orderBy ("f1 asc, f2 desc"); at most limit rows (-1: all).
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
            int limit) {
        List<QFilter> list = filters(filters);
        List<String[]> select = parseSelect(selectFields);
        List<String> selectPaths = new ArrayList<>();
        for (String[] field : select) {
            selectPaths.add(field[0]);
        }
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject record : MemoryStore.records(entity)) {
            for (Map<String, DynamicObject> binding : expand(record, selectPaths, new LinkedHashMap<>())) {
                if (matches(record, binding, list)) {
                    hits.add(new Object[] {record, binding});
                }
            }
        }
        sort(hits, orderBy);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Object[] hit : hits) {
            if (limit >= 0 && rows.size() >= limit) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] field : select) {
                row.set(field[1], read((DynamicObject) hit[0], field[0], binding(hit)));
            }
            rows.add(row);
        }
        return rows;
    }

    /** The select list as {path, alias} pairs. */
    public static List<String[]> parseSelect(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String text = item.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] parts = text.split("(?i)\\s+as\\s+");
            fields.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        return fields;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> binding(Object[] hit) {
        return (Map<String, DynamicObject>) hit[1];
    }

    private static List<QFilter> filters(QFilter[] filters) {
        List<QFilter> list = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    list.add(filter);
                }
            }
        }
        return list;
    }

    /** True when some choice of entry rows (extending the given one) satisfies every filter. */
    private static boolean matches(DynamicObject record, Map<String, DynamicObject> binding, List<QFilter> filters) {
        List<String> paths = new ArrayList<>();
        for (QFilter filter : filters) {
            collectPaths(filter, paths);
        }
        for (Map<String, DynamicObject> full : expand(record, paths, binding)) {
            boolean all = true;
            for (QFilter filter : filters) {
                if (!eval(filter, record, full)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static void collectPaths(QFilter filter, List<String> paths) {
        if (!filter.isConstantTrue()) {
            paths.add(filter.getProperty());
        }
        for (Object[] nest : filter.nests()) {
            collectPaths((QFilter) nest[1], paths);
        }
    }

    /** All choices of entry rows (entry path prefix -> row, null for an empty entry) the paths cross. */
    private static List<Map<String, DynamicObject>> expand(DynamicObject record, List<String> paths,
            Map<String, DynamicObject> start) {
        List<Map<String, DynamicObject>> bindings = new ArrayList<>();
        bindings.add(start);
        for (String path : paths) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> binding : bindings) {
                expandPath(record, path.split("\\."), 0, "", binding, next);
            }
            bindings = next;
        }
        return bindings;
    }

    private static void expandPath(DynamicObject current, String[] segs, int i, String prefix,
            Map<String, DynamicObject> binding, List<Map<String, DynamicObject>> out) {
        if (current == null || i >= segs.length) {
            out.add(binding);
            return;
        }
        String key = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
        Object value = current.get(segs[i]);
        if (value instanceof DynamicObjectCollection) {
            if (binding.containsKey(key)) {
                expandPath(binding.get(key), segs, i + 1, key, binding, out);
                return;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            if (rows.isEmpty()) {
                Map<String, DynamicObject> b = new LinkedHashMap<>(binding);
                b.put(key, null);
                out.add(b);
                return;
            }
            for (DynamicObject row : rows) {
                Map<String, DynamicObject> b = new LinkedHashMap<>(binding);
                b.put(key, row);
                expandPath(row, segs, i + 1, key, b, out);
            }
            return;
        }
        expandPath(reference(value, segs, i), segs, i + 1, key, binding, out);
    }

    /** The object a path continues through after segment i, or null. */
    private static DynamicObject reference(Object value, String[] segs, int i) {
        if (i + 1 >= segs.length || value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (i + 2 == segs.length && "id".equals(segs[i + 1])) {
            return null;
        }
        return MemoryStore.findById(value);
    }

    /** The value of a path on the record, with entry rows taken from the binding. */
    public static Object read(DynamicObject record, String path, Map<String, DynamicObject> binding) {
        String[] segs = path.split("\\.");
        DynamicObject current = record;
        String prefix = "";
        for (int i = 0; i < segs.length; i++) {
            String key = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
            prefix = key;
            Object value = current.get(segs[i]);
            if (value instanceof DynamicObjectCollection) {
                DynamicObject row = binding.containsKey(key) ? binding.get(key)
                        : ((DynamicObjectCollection) value).stream().findFirst().orElse(null);
                if (row == null) {
                    return null;
                }
                if (i == segs.length - 1) {
                    return row.getPkValue();
                }
                current = row;
                continue;
            }
            if (i == segs.length - 1) {
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            }
            if (value != null && !(value instanceof DynamicObject) && i + 2 == segs.length && "id".equals(segs[i + 1])) {
                return value;
            }
            current = reference(value, segs, i);
            if (current == null) {
                return null;
            }
        }
        return null;
    }

    private static boolean eval(QFilter filter, DynamicObject record, Map<String, DynamicObject> binding) {
        boolean result = filter.isConstantTrue()
                || test(read(record, filter.getProperty(), binding), filter.getCP(), filter.getValue());
        for (Object[] nest : filter.nests()) {
            boolean other = eval((QFilter) nest[1], record, binding);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /** Compares a stored value with a filter value under the operator. */
    public static boolean test(Object actual, String cp, Object expected) {
        actual = plain(actual);
        switch (cp) {
            case "=":
                return eq(actual, plain(expected));
            case "!=":
            case "<>":
                return !eq(actual, plain(expected));
            case "in":
                return in(actual, expected);
            case "not in":
                return !in(actual, expected);
            case "is null":
                return isNull(actual);
            case "is not null":
                return !isNull(actual);
            case "like":
                return actual != null && expected != null && like(actual.toString(), expected.toString());
            default:
                return ordered(actual, cp, plain(expected));
        }
    }

    /** <, <=, >, >= hold on two values only (as in SQL, an unset side makes them false). */
    private static boolean ordered(Object actual, String cp, Object expected) {
        if (actual == null || expected == null) {
            return false;
        }
        int c = compare(actual, expected);
        switch (cp) {
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString || value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    private static boolean isNull(Object value) {
        return value == null || (value instanceof String && ((String) value).trim().isEmpty());
    }

    private static boolean in(Object actual, Object expected) {
        Collection<?> values = expected instanceof Collection ? (Collection<?>) expected
                : expected instanceof Object[] ? Arrays.asList((Object[]) expected) : Arrays.asList(expected);
        for (Object value : values) {
            if (eq(actual, plain(value))) {
                return true;
            }
        }
        return false;
    }

    /** Equality as the database sees it: a number equals a numeric text of the same value, an unset
     *  value equals 0, "" or false. */
    private static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || isNull(other) || Boolean.FALSE.equals(other)
                    || (other instanceof Number && number(other).signum() == 0);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static boolean bool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /** Ordering: numbers by value, dates by time, text by text; unset sorts first (-1 when unset). */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            // In ascending order an unset value comes before every set value here, and after them
            // with desc. A SQL database puts nulls first or last depending on the product.
            return a == b ? 0 : a == null ? -1 : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        // Text is ordered by String.compareTo, that is by UTF-16 code units, so "B" (66) sorts
        // before "a" (97). A database orders text by its collation instead.
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        // The match here is always case-insensitive, and '.' also matches line breaks. In a SQL
        // database, LIKE's case sensitivity follows the collation. Every character other than %
        // and _ is quoted and there is no escape character, so a literal % or _ in the pattern
        // cannot be matched, unlike SQL's LIKE ... ESCAPE.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }

    private static void sort(List<Object[]> hits, String orderBy) {
        // Without an orderBy the rows keep the store's first-saved order, whereas a SQL database
        // promises no order then. List.sort is stable, so rows tied on every key also keep that
        // order here.
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Object[]> order = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            String path = parts[0];
            boolean desc = parts.length > 1 && "desc".equals(parts[1].toLowerCase(Locale.ROOT));
            Comparator<Object[]> one = (x, y) -> compare(plain(read((DynamicObject) x[0], path, binding(x))),
                    plain(read((DynamicObject) y[0], path, binding(y))));
            if (desc) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        hits.sort(order);
    }
}
