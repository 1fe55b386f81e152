// Stand-in host machinery: evaluates a QFilter against a data entity in memory.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;

public final class Filters {
    private Filters() {
    }

    public static boolean matches(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !eval(row, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean matches(DynamicObject row, Collection<QFilter> filters) {
        return filters == null || matches(row, filters.toArray(new QFilter[0]));
    }

    private static boolean eval(DynamicObject row, QFilter f) {
        boolean r = test(row, f);
        for (Object[] nest : f.getNests()) {
            boolean n = eval(row, (QFilter) nest[1]);
            r = "and".equals(nest[0]) ? r && n : r || n;
        }
        return r;
    }

    private static boolean test(DynamicObject row, QFilter f) {
        String cp = f.getCP();
        if (f.getProperty() == null) {
            return "true".equals(cp);
        }
        // a number literal on the left ("1" = 1) is a constant, not a field
        List<Object> values = f.getProperty().matches("\\d+") ? Collections.singletonList(f.getProperty())
                : values(row, f.getProperty());
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        for (Object v : values) {
            if (compare(v, cp, f.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** The values a dotted path reaches: every row of an entry, a referenced object by its id. */
    public static List<Object> values(DynamicObject row, String path) {
        List<Object> out = new ArrayList<>();
        if (row.containsProperty(path)) {
            out.add(leaf(row.get(path)));
            return out;
        }
        walk(row, path.split("\\."), 0, out);
        return out;
    }

    private static void walk(Object cur, String[] parts, int i, List<Object> out) {
        if (i == parts.length) {
            if (cur instanceof Collection) {
                for (Object item : (Collection<?>) cur) {
                    out.add(leaf(item));
                }
            } else {
                out.add(leaf(cur));
            }
            return;
        }
        if (cur instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) cur;
            if (!o.containsProperty(parts[i]) && o.containsProperty("fbasedataid")) {
                walk(o.get("fbasedataid"), parts, i, out);
            } else if ("fbasedataid".equals(parts[i]) || o.containsProperty(parts[i]) || "id".equals(parts[i])) {
                walk("id".equals(parts[i]) ? o.getPkValue() : o.get(parts[i]), parts, i + 1, out);
            } else {
                out.add(null);
            }
        } else if (cur instanceof Collection) {
            for (Object item : (Collection<?>) cur) {
                walk(item, parts, i, out);
            }
        } else {
            out.add(null);
        }
    }

    private static Object leaf(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            return o.containsProperty("fbasedataid") ? leaf(o.get("fbasedataid")) : o.getPkValue();
        }
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v;
    }

    private static boolean compare(Object v, String cp, Object target) {
        switch (cp) {
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            case "in":
                return in(v, target);
            case "not in":
                return !in(v, target);
            case "like":
                return v != null && v.toString().matches(target.toString().replace("%", ".*").replace("_", "."));
            case "=":
                return same(v, target);
            case "!=":
            case "<>":
                return !same(v, target);
            default:
                Integer c = order(v, target);
                if (c == null) {
                    return false;
                }
                switch (cp) {
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    default: throw new IllegalArgumentException("operator " + cp);
                }
        }
    }

    private static boolean in(Object v, Object target) {
        Collection<?> c = target instanceof Collection ? (Collection<?>) target
                : target instanceof Object[] ? Arrays.asList((Object[]) target) : target instanceof long[]
                ? Arrays.asList(Arrays.stream((long[]) target).boxed().toArray()) : Collections.singletonList(target);
        for (Object t : c) {
            if (same(v, t)) {
                return true;
            }
        }
        return false;
    }

    /** Equality as the database sees it: numbers by value, a missing value as the field's default. */
    public static boolean same(Object v, Object t) {
        if (t instanceof DynamicObject) {
            t = ((DynamicObject) t).getPkValue();
        }
        if (v == null || t == null) {
            if (v == null && t == null) {
                return true;
            }
            Object other = v == null ? t : v;
            return "".equals(other) || Boolean.FALSE.equals(other) || "0".equals(other.toString())
                    || other instanceof Number && number(other).signum() == 0;
        }
        if (v instanceof Boolean || t instanceof Boolean) {
            return bool(v) == bool(t);
        }
        Integer c = order(v, t);
        return c != null ? c == 0 : v.toString().equals(t.toString());
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    private static Integer order(Object v, Object t) {
        if (v == null || t == null) {
            return null;
        }
        if (v instanceof Date && t instanceof Date) {
            return ((Date) v).compareTo((Date) t);
        }
        BigDecimal a = number(v);
        BigDecimal b = number(t);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        return v instanceof String && t instanceof String ? ((String) v).compareTo((String) t) : null;
    }

    private static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof String && ((String) o).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) o);
        }
        return null;
    }
}
