// Stand-in for the host platform: builds a raw SQL with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        for (Object v : values) {
            if (v instanceof Collection) {
                params.addAll((Collection<?>) v);
            } else {
                params.add(v);
            }
        }
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
