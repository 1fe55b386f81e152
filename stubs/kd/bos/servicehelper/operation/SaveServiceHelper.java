// Stand-in for the host platform: saves data entities to the in-memory store (standin.Store).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            Store.save(o);
        }
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
