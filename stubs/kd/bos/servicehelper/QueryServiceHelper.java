// Stand-in for the host platform: queries the in-memory store (standin.Store): flat rows keyed by the selected names.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Store.query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return Store.query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Store.query(entity, fields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.find(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.load(entity, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Store.query(entity, "id", filters, orderBy, top)) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters,
                                                String orderBy, int top) {
        return Store.query(entity, fields, filters, orderBy, top);
    }

    /** The query's rows as a DataSet. */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject o : Store.query(entity, fields, filters, orderBy, -1)) {
            rows.add(new Row(o.values()));
        }
        return new DataSet(rows);
    }
}
