// Replacement of the common treasury layer: loads and checks data entities through the host's data services.
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return BusinessDataServiceHelper.loadSingle(pk, entity, fields);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, fields, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entity, fields, filters);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, fields, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entity, fields);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entity, filters);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }

    /** The value of a multi-basedata field of the owner: one row per referenced object, in fbasedataid. */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject owner, String mulPropName, DynamicObject[] refs) {
        DynamicObjectCollection rows = new DynamicObjectCollection(
                new DynamicObjectType(mulPropName), owner);
        for (DynamicObject ref : refs) {
            rows.addNew().set("fbasedataid", ref);
        }
        return rows;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entity, fields, filters);
    }

    public static DynamicObject loadSingle(Object pk, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type.getName());
    }

    public static boolean exists(Object pk, String entity) {
        return QueryServiceHelper.exists(entity, pk);
    }
}
