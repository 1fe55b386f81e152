// Replacement of the common treasury layer: the fields of an entity with their captions, from its form metadata
// ("fields", "entries" and "captions"; a field without a caption shows its key).
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import standin.Meta;

public class ExpressionFromHelper {
    public static Map<String, LocaleString> getFieldColumn(String entity, boolean entryFields, boolean headFields,
                                                           String[] hideFields) {
        Map<String, LocaleString> columns = new LinkedHashMap<>();
        Meta meta = Meta.get(entity);
        if (meta == null) {
            return columns;
        }
        List<String> keys = new ArrayList<>();
        if (headFields && meta.json.getJSONObject("fields") != null) {
            keys.addAll(meta.json.getJSONObject("fields").keySet());
        }
        if (entryFields && meta.json.getJSONObject("entries") != null) {
            meta.json.getJSONObject("entries").values().forEach(e -> keys.addAll(((JSONObject) e).keySet()));
        }
        JSONObject captions = meta.json.getJSONObject("captions");
        for (String key : keys) {
            if (!Arrays.asList(hideFields).contains(key)) {
                columns.put(key, new LocaleString(captions == null || captions.getString(key) == null ? key
                        : captions.getString(key)));
            }
        }
        return columns;
    }
}
