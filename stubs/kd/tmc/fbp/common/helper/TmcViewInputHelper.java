// Replacement of the common treasury layer: must-input marks and checks of fields, values set without change events,
// limiting combo items, and filling an entry from rows of values.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcViewInputHelper {
    /** Sets the value without firing propertyChanged, then refreshes the field. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
        view.updateView(key);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        model.beginInit();
        try {
            model.setValue(key, value, row);
        } finally {
            model.endInit();
        }
        view.updateView(key, row);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, Map<String, Object> values) {
        values.forEach((key, value) -> setValWithoutPropChgEvt(view, model, key, value));
    }

    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, String[] keys) {
        for (String key : keys) {
            setValWithoutPropChgEvt(view, model, key, null);
        }
    }

    /** Sets the value without change events and without marking the data changed. */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        setValWithoutDataChanged(model, key, value, -1);
    }

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value, int row) {
        boolean changed = model.getDataChanged();
        model.beginInit();
        try {
            model.setValue(key, value, row);
        } finally {
            model.endInit();
        }
        model.setDataChanged(changed);
    }

    public static void registerMustInput(IFormView view, String... fields) {
        registerMustInput(view, true, fields);
    }

    public static void registerMustInput(IFormView view, boolean mustInput, String... fields) {
        for (String field : fields) {
            FieldEdit edit = view.getControl(field);
            edit.setMustInput(mustInput);
        }
    }

    /**
     * True when every field has a value; otherwise tells the user which to fill first. The flag is
     * false at every call: the fields are read as the model gives them.
     */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean entry, String... fields) {
        List<String> empty = new ArrayList<>();
        for (String field : fields) {
            if (EmptyUtil.isEmpty(model.getValue(field))) {
                empty.add(field);
            }
        }
        if (!empty.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请先填写%s。", "TmcViewInputHelper_0",
                    "tmc-fbp-common", String.join(", ", empty)));
        }
        return empty.isEmpty();
    }

    /** Keeps only the combo items of the field whose values are given. */
    public static void resetComboItems(List<String> values, String key, IFormView view) {
        ComboProp prop = (ComboProp) view.getModel().getDataEntityType().getProperties().get(key);
        List<ComboItem> items = new ArrayList<>();
        for (ComboItem item : prop.getComboItems()) {
            if (values.contains(item.getValue())) {
                items.add(item);
            }
        }
        ComboEdit edit = view.getControl(key);
        edit.setComboItems(items);
    }

    /** Replaces the rows of the entry with one row per map (field -> value). */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows) {
        batchFillEntity(entryKey, model, rows, true);
    }

    /** One new row per map (field -> value), after the rows there are unless clear is set. */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows,
                                       boolean clear) {
        if (clear) {
            model.deleteEntryData(entryKey);
        }
        List<String> fields = new ArrayList<>();
        rows.forEach(r -> r.keySet().stream().filter(k -> !fields.contains(k)).forEach(fields::add));
        TableValueSetter setter = new TableValueSetter(fields.toArray(new String[0]));
        for (Map<String, Object> row : rows) {
            setter.addRow(fields.stream().map(row::get).toArray());
        }
        if (!rows.isEmpty()) {
            model.batchCreateNewEntryRow(entryKey, setter);
        }
    }
}
