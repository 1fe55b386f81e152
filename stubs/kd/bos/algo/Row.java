// Stand-in for the host platform: one row of a DataSet; columns are looked up ignoring case.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class Row {
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public Long getLong(String key) {
        Object v = get(key);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Boolean getBoolean(String key) {
        Object v = get(key);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    public Date getDate(String key) {
        Object v = get(key);
        return v == null ? null : new Date(((Date) v).getTime());
    }
}
