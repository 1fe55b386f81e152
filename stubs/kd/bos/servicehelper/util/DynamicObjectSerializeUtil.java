// Stand-in for the host platform: data entities as JSON text (referenced objects by id, entries as rows) and back
// (referenced objects loaded again by the type's metadata).
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Json;
import standin.Store;

public class DynamicObjectSerializeUtil {
    public static String serialize(DynamicObject[] objs, DynamicObjectType type) {
        return Json.text(objs);
    }

    public static String serialize(Object[] objs, DynamicObjectType type) {
        return Json.text(objs);
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray rows = JSON.parseArray(text);
        Object[] objs = new Object[rows.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = Store.fromJson(type.getName(), (JSONObject) rows.get(i));
        }
        return objs;
    }
}
