// Stand-in for the host platform's grouping of a DataSet: rows grouped by the key columns, with
// aggregates (sum and avg keep the column name, groupConcat goes under its alias); finish() gives
// one row per group, in order of first appearance.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class GroupbyDataSet {

    private final List<Map<String, Object>> rows;
    private final String[] keys;
    /** {kind, field, alias, separator} */
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(List<Map<String, Object>> rows, String[] keys) {
        this.rows = rows;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[] {"sum", field, field, null});
        return this;
    }

    public GroupbyDataSet avg(String field) {
        aggregates.add(new String[] {"avg", field, field, null});
        return this;
    }

    public GroupbyDataSet groupConcat(String field, String alias, String separator) {
        aggregates.add(new String[] {"concat", field, alias, separator});
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : keys) {
                key.add(row.get(field));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Map<String, Object>>> group : groups.entrySet()) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (int i = 0; i < keys.length; i++) {
                out.put(keys[i], group.getKey().get(i));
            }
            for (String[] agg : aggregates) {
                out.put(agg[2], aggregate(agg, group.getValue()));
            }
            result.add(out);
        }
        return new DataSet(result);
    }

    private static Object aggregate(String[] agg, List<Map<String, Object>> rows) {
        if ("concat".equals(agg[0])) {
            return rows.stream().map(r -> r.get(agg[1])).filter(Objects::nonNull).map(Object::toString)
                    .collect(Collectors.joining(agg[3]));
        }
        BigDecimal total = null;
        int count = 0;
        for (Map<String, Object> row : rows) {
            Object value = row.get(agg[1]);
            if (value != null) {
                BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
                total = total == null ? number : total.add(number);
                count++;
            }
        }
        if (total == null || "sum".equals(agg[0])) {
            return total;
        }
        BigDecimal avg = total.divide(BigDecimal.valueOf(count), 10, RoundingMode.HALF_UP).stripTrailingZeros();
        return avg.scale() < 0 ? avg.setScale(0) : avg;
    }
}
