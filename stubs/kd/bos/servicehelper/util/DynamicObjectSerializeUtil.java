// Stand-in for the host platform: data entities as JSON text (referenced objects by id, entries as rows).
package kd.bos.servicehelper.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Json;

public class DynamicObjectSerializeUtil {
    public static String serialize(DynamicObject[] objs, DynamicObjectType type) {
        return Json.text(objs);
    }
}
