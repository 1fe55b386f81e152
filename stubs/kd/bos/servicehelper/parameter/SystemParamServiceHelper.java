// Stand-in for the host platform: the parameter service. An org's parameters of an app are the values of its
// bos_appparameter row (app, org, then one field per parameter key) in the in-memory store.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class SystemParamServiceHelper {
    public static Map<String, Object> loadAppParameterFromCache(String appId, long orgId) {
        List<DynamicObject> rows = Store.find("bos_appparameter", new QFilter("app", "=", appId).and("org", "=", orgId));
        return rows.isEmpty() ? new HashMap<>() : new HashMap<>(rows.get(0).values());
    }
}
