// Stand-in for the host platform: the data of a form. setValue fires propertyChanged on every plugin (re-entrantly) unless the value is
// unchanged or the model is inside beginInit; a basedata field set with an id loads the object; an unset decimal or boolean field reads as 0 or false.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import standin.Filters;
import standin.FormView;
import standin.Meta;
import standin.Store;

public abstract class AbstractFormDataModel implements IDataModel {
    protected final String entityName;
    protected final FormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    protected AbstractFormDataModel(String entityName, FormView view) {
        this.entityName = entityName;
        this.view = view;
        this.data = new DynamicObject(entityName);
    }

    private Meta meta() {
        return Meta.get(entityName);
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        emptyLocales(data, null);
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) e.getValue()).forEach(row -> emptyLocales(row, e.getKey()));
            }
        }
    }

    /** A multilingual field that was never set holds an empty locale value, as the host gives it. */
    private void emptyLocales(DynamicObject o, String entry) {
        com.alibaba.fastjson.JSONObject fields = meta() == null ? null : meta().fields(entry);
        if (fields != null) {
            fields.forEach((name, type) -> {
                if ("multilang".equals(type) && o.get(name) == null) {
                    o.set(name, new OrmLocaleValue());
                }
            });
        }
    }

    /** The entry that holds a field ("currency.id": the field currency), or null for a header field. */
    private String entryOf(String path) {
        String key = path.split("\\.")[0];
        Meta meta = meta();
        String entry = meta == null ? null : meta.entryOf(key);
        if (entry == null) {
            for (Map.Entry<String, Object> e : data.values().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection && !((DynamicObjectCollection) e.getValue()).isEmpty()
                        && ((DynamicObjectCollection) e.getValue()).get(0).containsProperty(key)) {
                    return e.getKey();
                }
            }
        }
        return entry;
    }

    private DynamicObject owner(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int r = row >= 0 ? row : getEntryCurrentRowIndex(entry);
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    public Object getValue(String key) {
        return getValue(key, -1);
    }

    public Object getValue(String key, int row) {
        DynamicObject owner = owner(key, row);
        if (owner == null) {
            return null;
        }
        Object v = owner.get(key);
        if (v == null && "id".equals(key)) {
            return 0L; // the id of new, unsaved data
        }
        String type = v != null || meta() == null ? null : Meta.typeOf(meta().fieldType(entryOf(key), key));
        if ("multibasedata".equals(type)) {
            return owner.getDynamicObjectCollection(key);
        }
        // an empty decimal or check box reads as the field's default, as the host gives it
        return "decimal".equals(type) ? java.math.BigDecimal.ZERO : "boolean".equals(type) ? Boolean.FALSE : v;
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        int r = entry == null ? -1 : row >= 0 ? row : getEntryCurrentRowIndex(entry);
        DynamicObject owner = owner(key, r);
        if (owner == null) {
            return;
        }
        Meta meta = meta();
        Object newValue = Store.coerce(meta == null ? null : meta.fieldType(entry, key), value, owner);
        Object oldValue = owner.get(key);
        if (oldValue == null && newValue instanceof DynamicObjectCollection) {
            oldValue = new DynamicObjectCollection(((DynamicObjectCollection) newValue).getDynamicObjectType(), owner);
        }
        if (same(oldValue, newValue)) {
            return;
        }
        owner.set(key, newValue);
        dataChanged = true;
        if (initDepth == 0) {
            // a multilingual field's change carries its language rows
            Object changed = newValue instanceof OrmLocaleValue ? new LocaleDynamicObjectCollection(key, (OrmLocaleValue) newValue) : newValue;
            PropertyChangedArgs args = new PropertyChangedArgs(new FieldProp(key),
                    new ChangeData[]{new ChangeData(r, owner, oldValue, changed)});
            view.firePropertyChanged(args);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return a != null && b != null && Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return Objects.equals(standin.Json.text(a), standin.Json.text(b));
        }
        return a == null || b == null ? a == b : a instanceof OrmLocaleValue ? a.equals(b)
                : a.getClass() == b.getClass() && Filters.same(a, b);
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored and the same object is returned; on the host, true also loads the
     * entry rows.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public MainEntityType getDataEntityType() {
        return new MainEntityType(entityName);
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = currentRows.get(entryKey);
        int size = getEntryRowCount(entryKey);
        return r == null || r >= size ? (size > 0 ? 0 : -1) : r;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return appendEntryRow(entryKey, getEntryRowCount(entryKey) - 1, count);
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int start = getEntryRowCount(entryKey);
        beginInit();
        int[] idx = new int[setter.getRows().size()];
        for (int i = 0; i < idx.length; i++) {
            emptyLocales(getEntryEntity(entryKey).addNew(), entryKey);
            idx[i] = start + i;
            Object[] values = setter.getRows().get(i);
            for (int f = 0; f < setter.getFields().size() && f < values.length; f++) {
                setValue(setter.getFields().get(f), values[f], idx[i]);
            }
        }
        endInit();
        renumber(entryKey);
        return idx;
    }

    /** The host numbers the rows of an entry that has a seq field: 1, 2, ... */
    private void renumber(String entryKey) {
        if (meta() != null && meta().fieldType(entryKey, "seq") != null) {
            DynamicObjectCollection rows = getEntryEntity(entryKey);
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    /** Inserts count new rows after the row; afterAddRow fires for them. */
    public int[] appendEntryRow(String entryKey, int row, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] idx = new int[count];
        for (int i = 0; i < count; i++) {
            idx[i] = Math.min(row + 1 + i, rows.size());
            rows.add(idx[i], new DynamicObject(rows.getDynamicObjectType()));
            emptyLocales(rows.get(idx[i]), entryKey);
        }
        renumber(entryKey);
        if (count > 0) {
            currentRows.put(entryKey, idx[count - 1]);
            dataChanged = true;
            view.fireAfterAddRow(new AfterAddRowEventArgs(new EntryProp(entryKey), idx));
        }
        return idx;
    }

    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
        renumber(entryKey);
        dataChanged = true;
        view.fireAfterDeleteRow(new AfterDeleteRowEventArgs(new EntryProp(entryKey), rows));
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    public void createNewData() {
        setDataEntity(new DynamicObject(entityName));
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
