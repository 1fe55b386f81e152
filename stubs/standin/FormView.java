// Stand-in host machinery: one open form (bill, basedata, dialog or list). It creates the plugins, fires the
// host's events in order, runs operations (refresh loads the stored bill again) and records what it shows in the
// runner's view log.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class FormView extends kd.bos.mvc.list.ListView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
            "kd.bos.form.cardentry.", "kd.bos.list.", "kd.bos.filter."};
    private final FormShowParameter param;
    private final FormView parent;
    private final String entityId;
    private final String formId;
    private final Meta meta;
    private final boolean list;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<QFilter> listFilters = new ArrayList<>();
    private final List<kd.bos.filter.FilterColumn> filterColumns = new ArrayList<>();
    private final Map<String, List<Object>> filterValues = new java.util.LinkedHashMap<>();
    private List<DynamicObject> listRows = new ArrayList<>();
    private String listOrderBy;
    private Object returnData;

    private static final String CHECK_DATA_CHANGE = "checkdatachange";

    public FormView(FormShowParameter param, FormView parent) {
        this.param = param;
        this.parent = parent;
        this.list = param instanceof ListShowParameter && ((ListShowParameter) param).getBillFormId() != null;
        this.formId = list ? ((ListShowParameter) param).getBillFormId() : param.getFormId();
        this.meta = Meta.get(formId);
        this.entityId = meta != null && meta.json.getString("entity") != null ? meta.json.getString("entity") : formId;
        if (param.getAppId() == null) {
            param.setAppId(meta != null && meta.json.getString("app") != null ? meta.json.getString("app") : "ifm");
        }
        this.model = new FormModel(entityId, this);
        if (list) {
            for (Object pk : ((ListShowParameter) param).getSelectedRows()) {
                selectedRows.add(new ListSelectedRow(pk));
            }
        }
        createPlugins();
    }

    private void createPlugins() {
        List<String> names = new ArrayList<>();
        if (meta != null && !(list && ((ListShowParameter) param).isClearPlugins())) {
            names.addAll(meta.plugins(list));
        }
        if (param instanceof ListShowParameter) {
            names.addAll(((ListShowParameter) param).getPlugins());
        }
        for (String name : names) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + name, e);
            }
        }
    }

    /** A new request to the form: the host creates its plugins (and controls) anew, and they register again. */
    public void renew() {
        plugins.clear();
        controls.clear();
        createPlugins();
        register(new EventObject(this));
    }

    /** The first events of each request: initialize, then registerListener. */
    private void register(EventObject e) {
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
    }

    /** Opens the form: the host's events in order, then the list's rows. */
    public FormView open() {
        EventObject e = new EventObject(this);
        register(e);
        plugins.forEach(p -> p.preOpenForm(new PreOpenFormEventArgs(this)));
        if (list) {
            FilterContainerInitEvent init = new FilterContainerInitEvent();
            if (meta != null && meta.json.getJSONArray("filters") != null) {
                for (String f : meta.json.getJSONArray("filters").toJavaList(String.class)) {
                    init.getCommonFilterColumns().add(new kd.bos.filter.CommonFilterColumn(f));
                }
            }
            forList(p -> p.filterContainerInit(new FilterContainerInitArgs(this, init)));
            init.getCommonFilterColumns().forEach(c -> log("filter " + c.getFieldName() + ": default "
                    + Json.text(c.getDefaultValues()) + " items " + ((kd.bos.filter.CommonFilterColumn) c).getComboItems()));
            filterColumns.addAll(init.getCommonFilterColumns());
            for (kd.bos.filter.FilterColumn c : filterColumns) { // the defaults start chosen, as the user would choose them
                List<Object> chosen = new ArrayList<>(c.getDefaultValues());
                chosen.removeIf(v -> v == null || "".equals(v));
                if (!chosen.isEmpty()) {
                    filterValues.put(c.getFieldName(), chosen);
                }
            }
            columnFilters();
        } else {
            Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
            if (pk != null && Store.toLong(pk) != 0L) {
                DynamicObject data = Store.load(entityId, pk);
                model.setDataEntity(data == null ? new DynamicObject(entityId) : data);
                if (param.getStatus() == OperationStatus.ADDNEW) {
                    param.setStatus(OperationStatus.EDIT);
                }
                plugins.forEach(p -> p.afterLoadData(e));
            } else {
                model.createNewData();
                // the field defaults of the form ("defaults" in the metadata), as the host fills them
                if (meta != null && meta.json.getJSONObject("defaults") != null) {
                    model.beginInit();
                    meta.json.getJSONObject("defaults").forEach(model::setValue);
                    model.endInit();
                }
                plugins.forEach(p -> p.afterCreateNewData(e));
            }
        }
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        model.setDataChanged(false);
        if (list) {
            refreshList();
        }
        return this;
    }

    /** Each common filter column builds its choices, knowing the values chosen in the others. */
    private void columnFilters() {
        for (kd.bos.filter.FilterColumn c : filterColumns) {
            SetFilterEvent column = new kd.bos.form.events.FilterColumnSetFilterEvent(c, c.getFieldName(), filterValues);
            forList(p -> p.filterColumnSetFilter(column));
            column.getQFilters().removeIf(java.util.Objects::isNull);
            String ref = meta.columnRef(c.getFieldName());
            if (!column.getQFilters().isEmpty()) {
                log("filter " + c.getFieldName() + ": filters " + column.getQFilters() + (ref == null ? "" : " -> " + ref
                        + " " + Store.find(ref, column.getQFilters().toArray(new QFilter[0])).stream()
                        .map(DynamicObject::getPkValue).collect(java.util.stream.Collectors.toList())));
            }
        }
    }

    /** The user chooses values in a common filter column (none clears it): the columns' choices, then the rows. */
    public void setFilterValue(String field, List<Object> values) {
        if (values.isEmpty()) {
            filterValues.remove(field);
        } else {
            filterValues.put(field, values);
        }
        columnFilters();
        refreshList();
    }

    private void forList(java.util.function.Consumer<AbstractListPlugin> action) {
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                action.accept((AbstractListPlugin) p);
            }
        }
    }

    /** The filter of the values chosen in a column, as the host hands it: a basedata column's on its id, a date's on the days. */
    private QFilter columnFilter(String field, List<Object> values) {
        if (!"date".equals(Meta.typeOf(meta.fieldType(null, field)))) {
            return new QFilter(field.contains(".") ? field.substring(0, field.lastIndexOf('.')) + ".id" : field, "in", values);
        }
        // from the first day to the last; "13" is the host's preset for today
        List<?> days = "13".equals(values.get(0)) ? java.util.Collections.singletonList("today") : values;
        java.util.Date from = Store.parseDate(days.get(0).toString());
        java.util.Date to = Store.parseDate(days.get(days.size() - 1).toString());
        return new QFilter(field, ">=", from).and(field, "<", new java.util.Date(to.getTime() + 86400000L));
    }

    /** The values chosen in the filter panel, keyed by the field their filter is on (FilterContainer.getSelectedValues). */
    public Map<String, Object> getSelectedFilterValues() {
        Map<String, Object> selected = new HashMap<>();
        filterValues.forEach((field, values) -> selected.put(columnFilter(field, values).getProperty(), values));
        return selected;
    }

    /** Loads the list's rows under the filters its plugins set. */
    public void refreshList() {
        SetFilterEvent filterEvent = new SetFilterEvent(this, null);
        filterValues.forEach((field, values) -> filterEvent.getQFilters().add(columnFilter(field, values)));
        forList(p -> p.setFilter(filterEvent));
        List<QFilter> filters = new ArrayList<>(listFilters);
        filters.addAll(((ListShowParameter) param).getListFilterParameter().getQFilters());
        if (((ListShowParameter) param).getListFilterParameter().getFilter() != null) {
            filters.add(((ListShowParameter) param).getListFilterParameter().getFilter());
        }
        filters.addAll(filterEvent.getQFilters());
        filters.addAll(filterEvent.getCustomQFilters());
        listRows = Store.find(entityId, filters.toArray(new QFilter[0]));
        String order = filterEvent.getOrderBy() != null ? filterEvent.getOrderBy() : listOrderBy;
        if (order != null) {
            List<DynamicObject[]> pairs = new ArrayList<>();
            listRows.forEach(r -> pairs.add(new DynamicObject[]{r, r}));
            pairs.sort(Store.order(order));
            listRows = new ArrayList<>();
            for (DynamicObject[] p : pairs) {
                listRows.add(p[0]);
            }
        }
        List<Object> ids = new ArrayList<>();
        listRows.forEach(r -> ids.add(r.getPkValue()));
        log("list " + entityId + " rows " + ids + (filters.isEmpty() ? "" : " filters " + filters));
    }

    /** Opens the bill of a list row, as a click on its number does: beforeShowBill, then the form. */
    public void showBill(int row) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(listRows.get(row).getPkValue());
        p.setStatus(OperationStatus.EDIT);
        BeforeShowBillFormEvent evt = new BeforeShowBillFormEvent(this, p);
        forList(l -> l.beforeShowBill(evt));
        showForm(p);
    }

    /** The order the list shows its rows in (BillList.setOrderBy); a plugin's setFilter may give another. */
    public void setListOrderBy(String orderBy) {
        listOrderBy = orderBy;
    }

    public List<QFilter> getListFilters() {
        return listFilters;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public boolean isList() {
        return list;
    }

    public Meta getMeta() {
        return meta;
    }

    public void log(String line) {
        Host.log(line);
    }

    public void firePropertyChanged(PropertyChangedArgs args) {
        plugins.forEach(p -> p.propertyChanged(args));
    }

    public void fireAfterAddRow(AfterAddRowEventArgs args) {
        plugins.forEach(p -> p.afterAddRow(args));
    }

    public void fireAfterDeleteRow(AfterDeleteRowEventArgs args) {
        plugins.forEach(p -> p.afterDeleteRow(args));
    }

    /** Calls back the plugin a CloseCallBack names (every plugin when none matches). */
    public void fireClosedCallBack(CloseCallBack cb, Object data) {
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, cb.getActionId(), data);
        List<AbstractFormPlugin> targets = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p.getClass().getName().equals(cb.getClassName())) {
                targets.add(p);
            }
        }
        (targets.isEmpty() ? plugins : targets).forEach(p -> p.closedCallBack(evt));
    }

    public void fireConfirm(ConfirmCallBackListener listener, MessageBoxResult result) {
        if (CHECK_DATA_CHANGE.equals(listener.getCallBackId()) && listener.getPlugin() == null) {
            if (result == MessageBoxResult.Yes) {
                close();
            }
            return;
        }
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        for (AbstractFormPlugin p : plugins) {
            if (listener.getPlugin() == null || listener.getPlugin().getClass() == p.getClass()) {
                p.confirmCallBack(evt);
            }
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /**
     * For a key the metadata does not mark "none", a control is created on first use even when the
     * form has no such control, its class guessed from the key or the field type, and it is kept
     * until renew clears the map. The platform gives null for a key that its form does not
     * contain.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null && meta != null && "none".equals(meta.control(key))) {
            return null; // the metadata says the form has no such control
        }
        if (c == null) {
            c = newControl(key);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    private Control newControl(String key) {
        String cls = meta == null ? null : meta.control(key);
        if (cls == null) {
            String type = meta == null ? null : Meta.typeOf(meta.fieldType(meta.entryOf(key), key));
            cls = "billlistap".equals(key) ? "BillList" : "filtercontainerap".equals(key) ? "FilterContainer"
                    : meta != null && meta.isEntry(key) ? "EntryGrid" : type == null ? "Control"
                    : type.endsWith("basedata") ? "BasedataEdit" : "date".equals(type) ? "DateEdit"
                    : "combo".equals(type) ? "ComboEdit" : "TextEdit";
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + cls).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no control class " + cls);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public String getBillFormId() {
        return formId;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    /** Logs the form shown and opens it: custom params arrive as after the host's JSON round trip. */
    @Override
    public void showForm(FormShowParameter p) {
        String target = p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null
                ? "list " + ((ListShowParameter) p).getBillFormId() : p.getFormId();
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        log("showForm " + target + " status=" + p.getStatus() + (pk == null ? "" : " pk=" + pk)
                + " params=" + Json.text(new java.util.TreeMap<>(p.getCustomParams()))
                + (target.startsWith("list ") ? " filters " + ((ListShowParameter) p).getListFilterParameter().getQFilters() : ""));
        String text = JSON.toJSONStringWithDateFormat(p.getCustomParams(), "yyyy-MM-dd",
                SerializerFeature.DisableCircularReferenceDetect);
        JSONObject params = JSON.parseObject(text);
        p.getCustomParams().clear();
        p.getCustomParams().putAll(params);
        String entity = target.startsWith("list ") ? target.substring(5) : target;
        if (Meta.get(entity) != null || p.getCloseCallBack() != null) {
            FormView child = new FormView(p, p.getOpenStyle().getShowType() == ShowType.InCurrentForm ? parent : this);
            Host.push(child, p.getOpenStyle().getShowType() == ShowType.InCurrentForm);
            child.open();
        }
    }

    /**
     * Messages and notifications below are only appended to the view log as text with a prefix
     * ("message:", "tip:", "success:", "error:"). The platform shows them to the user in the
     * browser.
     */
    @Override
    public void showMessage(String msg) {
        log("message: " + msg);
    }

    @Override
    public void showTipNotification(String msg) {
        log("tip: " + msg);
    }

    /**
     * The millis argument is ignored here and the tip is only written to the view log through the
     * one-argument overload; the platform's overload uses it as the time in milliseconds that the
     * tip stays on screen.
     */
    @Override
    public void showTipNotification(String msg, int millis) {
        showTipNotification(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        log("success: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg, int millis) {
        showSuccessNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        log("error: " + msg);
    }

    /**
     * The options and confirm type are not used in this stub. No box is shown: the message is
     * logged, and the view and listener are held until a later script line answers. The platform
     * shows the user a message box with those buttons.
     */
    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        log("confirm " + (listener == null ? "" : listener.getCallBackId()) + ": " + msg);
        Host.awaitAnswer(this, listener);
    }

    /**
     * Visibility is only written to the view log and no control changes state, so nothing later
     * can read it back from this view. On the platform, this call shows or hides the named
     * controls on the client page.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        log("visible " + visible + ": " + String.join(",", keys));
    }

    /**
     * Like setVisible, this only logs the named keys. The platform locks or unlocks those controls
     * on the page, and the row overload does it for the cells of one entry row.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        log("enable " + enable + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        log("enable " + enable + " row " + row + ": " + String.join(",", keys));
    }

    /**
     * This body is empty, as are the two overloads below it, so nothing is pushed anywhere. On the
     * platform, updateView sends the model's current values to the client page, for the whole
     * form, one control or one entry row.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation (a plugin may cancel), the operation, then afterDoOperation with its result. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            log("op " + operateKey + ": cancelled");
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        DynamicObject[] objs;
        if (list) {
            List<DynamicObject> rows = new ArrayList<>();
            for (ListSelectedRow row : selectedRows) {
                DynamicObject o = Store.load(entityId, row.getPrimaryKeyValue());
                if (o != null) {
                    rows.add(o);
                }
            }
            objs = rows.toArray(new DynamicObject[0]);
        } else {
            objs = new DynamicObject[]{model.getDataEntity()};
        }
        String type = Meta.opType(entityId, operateKey);
        if (!list && type.startsWith("deleteentry:")) {
            String entry = type.substring("deleteentry:".length());
            model.deleteEntryRows(entry, ((kd.bos.form.control.EntryGrid) getControl(entry)).getSelectRows());
        }
        OperationResult result = Operations.run(operateKey, entityId, objs);
        if (!list && result.isSuccess() && "save".equals(type)) {
            param.setStatus(OperationStatus.EDIT);
            model.setDataChanged(false);
        }
        log("op " + operateKey + ": " + (result.isSuccess() ? "success" : "failed") + " " + result.getSuccessPkIds()
                + Operations.variables(option));
        if ("refresh".equals(type)) {
            refreshData();
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        if (list && java.util.Arrays.asList("save", "delete", "submit", "audit", "unaudit").contains(type)) {
            refreshList();
        }
        return result;
    }

    /** refresh: a list lists its rows again; an editor of a stored bill loads it again and binds it. */
    private void refreshData() {
        Object pk = model.getDataEntity().getPkValue();
        if (list) {
            refreshList();
        } else if (Store.toLong(pk) != 0L && Store.load(entityId, pk) != null) {
            EventObject e = new EventObject(this);
            model.setDataEntity(Store.load(entityId, pk));
            plugins.forEach(p -> p.afterLoadData(e));
            plugins.forEach(p -> p.beforeBindData(e));
            plugins.forEach(p -> p.afterBindData(e));
            model.setDataChanged(false);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    /** The user closes the form: beforeClosed, then the prompt on unsaved changes unless a plugin turned it off. */
    public void closeByUser() {
        BeforeClosedEvent evt = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(evt));
        if (evt.isCancel()) {
            log("close " + entityId + ": cancelled");
        } else if (evt.isCheckDataChange() && !list && model.getDataChanged()) {
            showConfirm("unsaved changes, close anyway?", MessageBoxOptions.YesNo, new ConfirmCallBackListener(CHECK_DATA_CHANGE));
        } else {
            close();
        }
    }

    /**
     * The properties are only logged, sorted by key through the TreeMap, and no control's metadata
     * changes. The platform applies them to the control on the client.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> props) {
        log("metadata " + key + ": " + Json.text(new java.util.TreeMap<>(props)));
    }

    @Override
    public void close() {
        Host.closed(this);
        log("close " + entityId + (returnData == null ? "" : " return " + Json.text(returnData)));
        if (parent != null && param.getCloseCallBack() != null) {
            parent.renew();
            parent.fireClosedCallBack(param.getCloseCallBack(), returnData);
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public Object getFocusRowPkId() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1).getPrimaryKeyValue();
    }

    @Override
    public void refresh() {
        refreshList();
    }
}
