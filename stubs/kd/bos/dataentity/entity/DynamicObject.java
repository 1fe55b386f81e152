// Stand-in for the host platform: a data entity, a type name and a map of values. No schema is needed.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(String entityName) {
        this(new DynamicObjectType(entityName));
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key);
    }

    /**
     * Any key reads here, with null for one never set and dotted keys walking into nested objects;
     * the host's DynamicObject throws for a name that is not a property of its entity type.
     */
    public Object get(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = get(key.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public IObjectStorage getDataStorage() {
        return values::get;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return v == null || v.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key), this);
            values.put(key, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    public ILocaleString getLocaleString(String key) {
        Object v = get(key);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
