// Stand-in for the host platform's DataSet: a one-pass cursor over rows (column name -> value), as
// QueryServiceHelper.queryDataSet returns it. Stand-in constructor: new DataSet(rows).
package kd.bos.algo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private static final Pattern TO_CHAR = Pattern.compile("(?i)\\s*TO_CHAR\\s*\\(\\s*(\\w+)\\s*,\\s*'([^']*)'\\s*\\)\\s*");

    private final List<Map<String, Object>> rows;
    private int cursor;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    /** A new DataSet over the rows not yet read. */
    public DataSet copy() {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> row : rows.subList(cursor, rows.size())) {
            copy.add(new LinkedHashMap<>(row));
        }
        return new DataSet(copy);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    /** Adds a computed column: a column name, or TO_CHAR(dateColumn,'java date pattern'). */
    public DataSet addField(String expression, String alias) {
        Matcher toChar = TO_CHAR.matcher(expression);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rows.subList(cursor, rows.size())) {
            Map<String, Object> copy = new LinkedHashMap<>(row);
            if (toChar.matches()) {
                Object date = row.get(toChar.group(1));
                copy.put(alias, date == null ? null : new SimpleDateFormat(toChar.group(2)).format((Date) date));
            } else {
                // Anything else is read only as a plain column name, so an arithmetic or function
                // expression, which the platform's DataSet evaluates, gives null in this stub.
                copy.put(alias, row.get(expression.trim()));
            }
            result.add(copy);
        }
        return new DataSet(result);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rows.subList(cursor, rows.size()), fields);
    }
}
