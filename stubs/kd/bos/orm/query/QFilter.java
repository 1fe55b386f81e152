// Stand-in for the host platform: a query filter, evaluated in memory against data entities (standin.Filters).
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Only constant expressions such as "1!=1" and "1=1". */
    public static QFilter of(String expr, Object... params) {
        // Params are ignored and the expression is never parsed: text holding != or <> gives an
        // always-false filter and anything else an always-true one, whereas the platform's
        // QFilter.of parses the expression and binds each ? to a param.
        String e = expr.replace(" ", "");
        return new QFilter(null, e.contains("!=") || e.contains("<>") ? "false" : "true", null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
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

    public List<Object[]> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property == null ? "1" + ("true".equals(cp) ? "=" : "!=") + "1"
                : property + " " + cp + (value == null ? "" : " " + standin.Json.text(value)));
        for (Object[] nest : nests) {
            sb.insert(0, "(").append(" ").append(nest[0]).append(" ").append(nest[1]).append(")");
        }
        return sb.toString();
    }
}
