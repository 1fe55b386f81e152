// Stand-in host machinery: form metadata read from src/main/resources/forms/<entity>.json.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.field.ComboItem;

public final class Meta {
    private static final Map<String, Meta> CACHE = new HashMap<>();
    public final String id;
    public final JSONObject json;

    private Meta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    /** The metadata of a form, or null when the project has none. */
    public static synchronized Meta get(String id) {
        if (id == null) {
            return null;
        }
        if (!CACHE.containsKey(id)) {
            JSONObject json = null;
            try (InputStream in = Meta.class.getResourceAsStream("/forms/" + id + ".json")) {
                if (in != null) {
                    json = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            CACHE.put(id, json == null ? null : new Meta(id, json));
        }
        return CACHE.get(id);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public String kind() {
        return json.getString("kind") == null ? "bill" : json.getString("kind");
    }

    public List<String> plugins(boolean list) {
        List<String> p = json.getJSONArray(list ? "listPlugins" : "plugins") == null ? null
                : json.getJSONArray(list ? "listPlugins" : "plugins").toJavaList(String.class);
        return p == null ? new java.util.ArrayList<>() : p;
    }

    /** The type of a header field, or of an entry field when entry is given: "basedata:bd_currency", "date", ... */
    public String fieldType(String entry, String field) {
        JSONObject fields = fields(entry);
        return fields == null ? null : fields.getString(field);
    }

    /** The declared fields (name -> type) of the header (entry null) or of an entry, or null. */
    public JSONObject fields(String entry) {
        return entry == null ? json.getJSONObject("fields")
                : json.getJSONObject("entries") == null ? null : json.getJSONObject("entries").getJSONObject(entry);
    }

    /** The entry that holds a field, or null for a header field. */
    public String entryOf(String field) {
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                if (entries.getJSONObject(entry).containsKey(field)) {
                    return entry;
                }
            }
        }
        return null;
    }

    public boolean isEntry(String key) {
        return json.getJSONObject("entries") != null && json.getJSONObject("entries").containsKey(key);
    }

    public String control(String key) {
        return json.getJSONObject("controls") == null ? null : json.getJSONObject("controls").getString(key);
    }

    public String item(String key) {
        return json.getJSONObject("items") == null ? null : json.getJSONObject("items").getString(key);
    }

    /** The operation type an operation key runs ("ops": {"dosave": "save"}); the key itself when not declared. */
    public String opType(String key) {
        return json.getJSONObject("ops") == null || json.getJSONObject("ops").getString(key) == null ? key
                : json.getJSONObject("ops").getString(key);
    }

    public static String opType(String entity, String key) {
        return get(entity) == null ? key : get(entity).opType(key);
    }

    /** The properties of the header (entry null) or of an entry: fields, combos with their items, entries. */
    public DataEntityPropertyCollection properties(String entry) {
        DataEntityPropertyCollection props = new DataEntityPropertyCollection();
        JSONObject fields = fields(entry);
        if (fields != null) {
            for (String name : fields.keySet()) {
                String type = fields.getString(name);
                if (!"combo".equals(typeOf(type))) {
                    props.add(new FieldProp(name));
                    continue;
                }
                ComboProp combo = new ComboProp(name);
                for (String v : refOf(type) == null ? new String[0] : refOf(type).split(",")) {
                    combo.getComboItems().add(new ComboItem(new LocaleString(v), v));
                }
                props.add(combo);
            }
        }
        if (entry == null && json.getJSONObject("entries") != null) {
            for (String e : json.getJSONObject("entries").keySet()) {
                props.add(new EntryProp(e, new DynamicObjectType(e, properties(e))));
            }
        }
        return props;
    }

    /**
     * The entity a list filter column picks from: "company.name" that of company, "accountbank.bank.name" that of
     * bank in the metadata of accountbank's entity, a basedata field its own; null when not known.
     */
    public String columnRef(String column) {
        String[] parts = column.split("\\.");
        Meta m = this;
        String ref = null;
        for (int i = 0; i < Math.max(parts.length - 1, 1); i++) {
            ref = m == null ? null : refOf(m.fieldType(null, parts[i]));
            m = get(ref);
        }
        return ref;
    }

    public static String typeOf(String fieldType) {
        return fieldType == null ? null : fieldType.split(":")[0];
    }

    public static String refOf(String fieldType) {
        return fieldType == null || !fieldType.contains(":") ? null : fieldType.substring(fieldType.indexOf(':') + 1);
    }
}
