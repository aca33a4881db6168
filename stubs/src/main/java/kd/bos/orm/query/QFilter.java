// Stand-in for the host platform's query filter: one condition (property, operator, value) with
// further filters joined by and/or, evaluated left to right. and/or change this filter and return it.
// Operators: =, !=, <, <=, >, >=, in, not in, like (% and _), is null, is not null. The store's query
// engine (kd.bos.orm.query.QueryEngine) evaluates it.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
    }

    /** The constant filter "1 = 1" (matches every row); no other expression is understood. */
    public static QFilter of(String expression) {
        if (!expression.replace(" ", "").equals("1=1")) {
            throw new IllegalArgumentException("QFilter.of understands only \"1 = 1\": " + expression);
        }
        return new QFilter(null, "=", null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** Stand-in: true for the constant filter of {@link #of(String)}. */
    boolean isConstantTrue() {
        return property == null;
    }

    /** Stand-in: the joined filters, each as {"and"|"or", QFilter}. */
    List<Object[]> nests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(isConstantTrue() ? "1 = 1" : property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.insert(0, "(").append(' ').append(nest[0]).append(' ').append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
