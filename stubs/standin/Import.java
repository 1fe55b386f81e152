// Stand-in host machinery: imports one row into a new bill, as the host's import does: the plugins'
// beforeImportData with the source data (basedata given as {"number": ..} or by other fields, several
// comma-separated for a multi-basedata field), which may cancel it; the model filled
// without change events; afterImportData; then the bill is saved.
package standin;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.orm.query.QFilter;

public final class Import {
    private Import() {
    }

    public static DynamicObject run(String entity, JSONObject source) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entity);
        FormView view = new FormView(p, null);
        BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view, source);
        view.getPlugins().forEach(plugin -> plugin.beforeImportData(before));
        if (before.isCancel()) {
            Host.log("import " + entity + ": cancelled " + before.getCancelMessages());
            return null;
        }
        DynamicObject data = view.getModel().getDataEntity();
        fill(view.getMeta(), null, data, source);
        ImportDataEventArgs after = new ImportDataEventArgs(view);
        view.getPlugins().forEach(plugin -> plugin.afterImportData(after));
        Store.save(data);
        Host.log("import " + entity + ": saved [" + data.getPkValue() + "]");
        return data;
    }

    private static void fill(Meta meta, String entry, DynamicObject owner, JSONObject source) {
        for (Map.Entry<String, Object> e : source.entrySet()) {
            String type = meta == null ? null : meta.fieldType(entry, e.getKey());
            Object v = e.getValue();
            if (v instanceof JSONArray) {
                for (Object row : (JSONArray) v) {
                    fill(meta, e.getKey(), owner.getDynamicObjectCollection(e.getKey()).addNew(), (JSONObject) row);
                }
                continue;
            }
            if (v instanceof JSONObject && Meta.refOf(type) != null) {
                QFilter[] by = ((JSONObject) v).entrySet().stream().map(k -> new QFilter(k.getKey(), "in",
                        java.util.Arrays.asList(String.valueOf(k.getValue()).split(",")))).toArray(QFilter[]::new);
                java.util.List<DynamicObject> found = Store.find(Meta.refOf(type), by);
                v = "multibasedata".equals(Meta.typeOf(type)) ? found : found.stream().findFirst().orElse(null);
            }
            owner.set(e.getKey(), Store.coerce(type, v, owner));
        }
    }
}
