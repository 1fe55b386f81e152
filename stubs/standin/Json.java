// Stand-in host machinery: turns values into the JSON text that the runner prints and the view log keeps,
// and JSON seed data into data entities.
package standin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Converts values to plain JSON data for text, which serializes them with null values kept: a
 * top-level entity becomes an ordered object whose nested entities shrink to their pk, entry rows
 * stay expanded, rows holding fbasedataid give that id, and 1.50 becomes "1.5".
 */
public final class Json {
    private Json() {
    }

    /** A value as plain data: a referenced object by its id, an entry as its rows, a date as yyyy-MM-dd. */
    public static Object plain(Object v, boolean top) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (!top) {
                return o.getPkValue();
            }
            JSONObject json = new JSONObject(true);
            for (Map.Entry<String, Object> e : o.values().entrySet()) {
                json.put(e.getKey(), plain(e.getValue(), false));
            }
            return json;
        }
        if (v instanceof Collection || v instanceof Object[]) {
            Collection<?> c = v instanceof Collection ? (Collection<?>) v : java.util.Arrays.asList((Object[]) v);
            JSONArray arr = new JSONArray();
            for (Object item : c) {
                if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                    arr.add(plain(((DynamicObject) item).get("fbasedataid"), false));
                } else {
                    arr.add(plain(item, top || v instanceof DynamicObjectCollection));
                }
            }
            return arr;
        }
        if (v instanceof Map && !(v instanceof ILocaleString)) {
            JSONObject json = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                json.put(String.valueOf(e.getKey()), plain(e.getValue(), true));
            }
            return json;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v;
    }

    public static String text(Object v) {
        return JSON.toJSONString(plain(v, true), SerializerFeature.WriteMapNullValue);
    }
}
