// Stand-in host machinery: the in-memory data store, entity name -> rows by id. Save keeps a deep copy;
// load and query hand out copies. An entity whose metadata names a raw-SQL table also has that table's rows.
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, LinkedHashMap<Long, DynamicObject>> TABLES = new HashMap<>();
    private static long nextId = 100000L;

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
        nextId = 100000L;
    }

    public static synchronized long genId() {
        return ++nextId;
    }

    /** The rows of an entity; an entity whose metadata names a "table" keeps its rows in that entity's table. */
    private static LinkedHashMap<Long, DynamicObject> table(String entity) {
        Meta meta = Meta.get(entity);
        String name = meta != null && meta.json.getString("table") != null ? meta.json.getString("table") : entity;
        return TABLES.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** The rows of an entity: those stored, then those of the raw-SQL table its metadata names ("table"). */
    private static Collection<DynamicObject> rows(String entity) {
        Meta meta = Meta.get(entity);
        String sqlTable = meta == null ? null : meta.json.getString("table");
        if (sqlTable == null) {
            return table(entity).values();
        }
        List<DynamicObject> rows = new ArrayList<>(table(entity).values());
        List<Map<String, Object>> records;
        try {
            records = Sql.select("SELECT * FROM " + sqlTable, new Object[0]);
        } catch (IllegalStateException e) {
            return rows;
        }
        for (Map<String, Object> record : records) {
            rows.add(fromColumns(entity, meta, record));
        }
        return rows;
    }

    /** A table row as a data entity: column F<field> holds the field, F<field>Id the id of a basedata field. */
    private static DynamicObject fromColumns(String entity, Meta meta, Map<String, Object> record) {
        DynamicObject o = new DynamicObject(entity);
        for (Map.Entry<String, Object> e : record.entrySet()) {
            String name = e.getKey().toLowerCase().replaceFirst("^f", "");
            String ref = name.length() > 2 && name.endsWith("id") ? name.substring(0, name.length() - 2) : null;
            String type = ref == null ? null : meta.fieldType(null, ref);
            if ("basedata".equals(Meta.typeOf(type))) {
                o.set(ref, coerce(type, e.getValue(), o));
            } else {
                o.set(name, coerce(null, e.getValue(), o));
            }
        }
        return o;
    }

    /** Stores a deep copy; a new id for the object and its entry rows where it is 0; a basedata id loads the object. */
    public static synchronized DynamicObject save(DynamicObject o) {
        giveIds(o);
        Meta meta = Meta.get(o.getDataEntityType().getName());
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            String type = meta == null ? null : meta.fieldType(null, e.getKey());
            if (e.getValue() instanceof Number && "basedata".equals(Meta.typeOf(type))) {
                e.setValue(coerce(type, e.getValue(), o));
            }
        }
        long id = o.getLong("id");
        if (id >= nextId) {
            nextId = id;
        }
        table(o.getDataEntityType().getName()).put(id, copy(o));
        return o;
    }

    private static void giveIds(DynamicObject o) {
        if (o.getLong("id") == 0L) {
            o.set("id", genId());
        }
        for (Object v : o.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (!row.containsProperty("fbasedataid")) {
                        giveIds(row);
                    }
                }
            }
        }
    }

    public static synchronized void delete(String entity, Object id) {
        table(entity).remove(toLong(id));
    }

    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject o = id == null ? null : table(entity).get(toLong(id));
        if (o == null && id != null) {
            for (DynamicObject r : rows(entity)) {
                o = r.getLong("id") == toLong(id) ? r : o;
            }
        }
        return o == null ? null : copy(o);
    }

    public static synchronized List<DynamicObject> find(String entity, QFilter... filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : rows(entity)) {
            if (Filters.matches(o, filters)) {
                out.add(copy(o));
            }
        }
        return out;
    }

    /** Flat rows keyed by the selected names ("a.b as c" or "a.b c" renames), one per entry row when an entry field is selected. */
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters,
                                                             String orderBy, int top) {
        List<String[]> cols = new ArrayList<>();
        for (String f : fields.split(",")) {
            String[] parts = f.trim().split("(?i)\\s+(?:as\\s+)?");
            if (!parts[0].isEmpty()) {
                cols.add(new String[]{parts[0], parts.length > 1 ? parts[1] : parts[0]});
            }
        }
        List<DynamicObject[]> pairs = new ArrayList<>();
        for (DynamicObject o : rows(entity)) {
            String entry = selectedEntry(o, cols);
            List<DynamicObject> views = new ArrayList<>();
            if (entry == null || o.getDynamicObjectCollection(entry).isEmpty()) {
                views.add(o);
            } else {
                for (DynamicObject row : o.getDynamicObjectCollection(entry)) {
                    DynamicObject view = shallow(o);
                    view.set(entry, new DynamicObjectCollection(new DynamicObjectType(entry), view,
                            java.util.Collections.singletonList(row)));
                    views.add(view);
                }
            }
            for (DynamicObject view : views) {
                if (Filters.matches(view, filters)) {
                    DynamicObject row = new DynamicObject(entity);
                    for (String[] col : cols) {
                        List<Object> vs = Filters.values(view, col[0]);
                        row.set(col[1], vs.isEmpty() ? null : vs.get(0));
                    }
                    pairs.add(new DynamicObject[]{row, view});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            pairs.sort(order(orderBy));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        for (DynamicObject[] p : pairs) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            out.add(p[0]);
        }
        return out;
    }

    /** Compares (row, entity) pairs as the order-by text says: "open_date desc, id". */
    static Comparator<DynamicObject[]> order(String orderBy) {
        Comparator<DynamicObject[]> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] kd = part.trim().split("\\s+");
            Comparator<DynamicObject[]> c = Comparator.comparing(p -> sortKey(p, kd[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (kd.length > 1 && "desc".equalsIgnoreCase(kd[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        return cmp;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable sortKey(DynamicObject[] pair, String key) {
        Object v = pair[0].containsProperty(key) ? pair[0].get(key) : Filters.values(pair[1], key).get(0);
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v instanceof Comparable ? (Comparable) v : v == null ? null : v.toString();
    }

    private static String selectedEntry(DynamicObject o, List<String[]> cols) {
        for (String[] col : cols) {
            String head = col[0].split("\\.")[0];
            Object v = o.get(head);
            if (col[0].contains(".") && v instanceof DynamicObjectCollection && !isMulti((DynamicObjectCollection) v)) {
                return head;
            }
        }
        return null;
    }

    private static boolean isMulti(DynamicObjectCollection rows) {
        return !rows.isEmpty() && rows.get(0).containsProperty("fbasedataid");
    }

    private static DynamicObject shallow(DynamicObject o) {
        DynamicObject c = new DynamicObject(o.getDataEntityType());
        c.values().putAll(o.values());
        return c;
    }

    public static DynamicObject copy(DynamicObject o) {
        DynamicObject c = new DynamicObject(o.getDataEntityType());
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            c.set(e.getKey(), copyValue(e.getValue(), c));
        }
        return c;
    }

    private static Object copyValue(Object v, DynamicObject parent) {
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), parent);
            for (DynamicObject row : src) {
                rows.add(copy(row));
            }
            return rows;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof LocaleString) {
            LocaleString s = v instanceof kd.bos.dataentity.entity.OrmLocaleValue ? new kd.bos.dataentity.entity.OrmLocaleValue()
                    : new LocaleString();
            s.putAll((LocaleString) v);
            return s;
        }
        return v;
    }

    public static long toLong(Object id) {
        if (id instanceof DynamicObject) {
            return ((DynamicObject) id).getLong("id");
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString().trim());
    }

    /** Seed data: a JSON object made a data entity, basedata ids loaded, dates parsed, as the metadata types them. */
    public static DynamicObject fromJson(String entity, JSONObject json) {
        DynamicObject o = new DynamicObject(entity);
        fill(Meta.get(entity), null, o, json);
        return o;
    }

    private static void fill(Meta meta, String entry, DynamicObject o, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray && (meta == null || meta.fieldType(entry, e.getKey()) == null)) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(e.getKey());
                for (Object item : (JSONArray) v) {
                    fill(meta, e.getKey(), rows.addNew(), (JSONObject) item);
                }
            } else if (v instanceof JSONObject) {
                DynamicObject ref = new DynamicObject(e.getKey());
                fill(null, null, ref, (JSONObject) v);
                o.set(e.getKey(), ref);
            } else {
                o.set(e.getKey(), coerce(meta == null ? null : meta.fieldType(entry, e.getKey()), v, o));
            }
        }
    }

    /** A value as a field of this type holds it: a basedata id as the loaded object, a date text as a Date, a combo value as text. */
    public static Object coerce(String fieldType, Object v, DynamicObject owner) {
        String type = Meta.typeOf(fieldType);
        if (v instanceof Integer) {
            v = ((Integer) v).longValue();
        }
        if (type == null || v == null) {
            return v instanceof Double || v instanceof Float ? new BigDecimal(v.toString()) : v;
        }
        switch (type) {
            case "basedata":
                return v instanceof DynamicObject ? v : "".equals(v) || Long.valueOf(0).equals(toLongOrNull(v))
                        ? null : load(Meta.refOf(fieldType), v);
            case "multibasedata":
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("mul"), owner);
                Collection<?> items = v instanceof Collection ? (Collection<?>) v
                        : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : java.util.Collections.singletonList(v);
                for (Object item : items) {
                    Object ref = item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                            ? ((DynamicObject) item).get("fbasedataid") : coerce("basedata:" + Meta.refOf(fieldType), item, owner);
                    if (ref != null) {
                        rows.addNew().set("fbasedataid", ref);
                    }
                }
                return rows;
            case "date":
                return v instanceof Date ? v : "".equals(v) ? null : parseDate(v.toString());
            case "multilang":
                return v instanceof kd.bos.dataentity.entity.OrmLocaleValue ? v
                        : new kd.bos.dataentity.entity.OrmLocaleValue(v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v.toString());
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "boolean":
                return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            case "combo":
            case "text":
                return v.toString();
            default:
                return v instanceof Double || v instanceof Float ? new BigDecimal(v.toString()) : v;
        }
    }

    private static Long toLongOrNull(Object v) {
        try {
            return toLong(v);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A date text: yyyy-MM-dd [HH:mm:ss], or today, today-N, today+N (days from the run's day). */
    public static Date parseDate(String s) {
        if (s.startsWith("today")) {
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTime(new Date());
            c.add(java.util.Calendar.DAY_OF_MONTH, s.length() > 5 ? Integer.parseInt(s.substring(5)) : 0);
            return parseDate(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("date " + s);
        }
    }
}
