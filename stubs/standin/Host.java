// Stand-in host machinery: the runner. It reads a script (a file, or - for standard input), one user action a
// line, carries it out on the open forms and prints the view log and what the line asks to show.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public final class Host {
    private static final List<String> LOG = new ArrayList<>();
    private static final Deque<FormView> VIEWS = new ArrayDeque<>();
    private static FormView confirmView;
    private static ConfirmCallBackListener confirmListener;
    private static final java.util.Map<String, JSONObject> STAGED = new java.util.HashMap<>(); // panel/name -> uploaded file
    private static final List<String> ACTS = java.util.Arrays.asList("select", "set", "addrow", "delrow", "click", "row",
            "op", "f7", "link", "close", "upload", "remove", "filter");

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        BufferedReader in = args.length == 0 || "-".equals(args[0])
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            int from = LOG.size();
            String shown;
            try {
                shown = run(line);
            } catch (RuntimeException e) {
                shown = "exception: " + e;
            }
            for (String l : LOG.subList(from, LOG.size())) {
                System.out.println("  " + l);
            }
            if (shown != null) {
                System.out.println("  " + shown);
            }
        }
        System.exit(0);
    }

    public static synchronized void reset() {
        LOG.clear();
        VIEWS.clear();
        confirmView = null;
        confirmListener = null;
        STAGED.clear();
        Store.reset();
        Sql.reset();
        Operations.reset();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);
    }

    public static List<String> log() {
        return LOG;
    }

    public static void log(String line) {
        LOG.add(line);
    }

    /** The form the user is on: the last one opened and not closed. */
    public static FormView current() {
        return VIEWS.peek();
    }

    static void push(FormView view, boolean replace) {
        if (replace && !VIEWS.isEmpty()) {
            VIEWS.pop();
        }
        VIEWS.push(view);
    }

    static void closed(FormView view) {
        VIEWS.remove(view);
    }

    static void awaitAnswer(FormView view, ConfirmCallBackListener listener) {
        confirmView = view;
        confirmListener = listener;
    }

    private static Object value(String text) {
        if ("null".equals(text)) {
            return null;
        }
        try {
            Object v = JSON.parse(text);
            return v instanceof java.math.BigDecimal && ((java.math.BigDecimal) v).scale() == 0
                    ? ((java.math.BigDecimal) v).longValue() : v;
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** Runs one script line; returns what it asks to show, or null. A business error is shown as the host shows it. */
    public static String run(String line) {
        try {
            return runLine(line);
        } catch (kd.bos.exception.KDBizException e) {
            log("error: " + e.getMessage());
            return null;
        }
    }

    /** Opens a form on top; one that fails to open is taken off again. */
    private static void open(FormView v) {
        push(v, false);
        try {
            v.open();
        } catch (RuntimeException e) {
            closed(v);
            throw e;
        }
    }

    private static String runLine(String line) {
        String[] w = line.trim().split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        FormView view = current();
        if (view != null && ACTS.contains(w[0])) {
            view.renew(); // each user action is a new request to the form
        }
        switch (w[0]) {
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(a[0]));
                if (a.length > 2) {
                    RequestContext.get().setOrgId(Long.parseLong(a[2]));
                }
                return null;
            case "data": {
                String[] p = rest.split("\\s+", 2);
                Object json = JSON.parse(p[1]);
                for (Object o : json instanceof JSONArray ? (JSONArray) json : java.util.Collections.singletonList(json)) {
                    Store.save(Store.fromJson(p[0], (JSONObject) o));
                }
                return null;
            }
            case "sql":
                if (rest.toUpperCase().startsWith("SELECT")) {
                    return Json.text(Sql.select(rest, new Object[0]));
                }
                Sql.update(rest, new Object[0]);
                return null;
            case "open": {
                BillShowParameter p = new BillShowParameter();
                p.setFormId(a[0]);
                if (a.length > 1 && !a[1].startsWith("{")) {
                    p.setPkId(Long.parseLong(a[1]));
                }
                if (rest.contains("{")) {
                    p.setCustomParams(JSON.parseObject(rest.substring(rest.indexOf('{'))));
                }
                open(new FormView(p, null));
                return null;
            }
            case "list": {
                ListShowParameter p = new ListShowParameter();
                p.setBillFormId(a[0]);
                open(new FormView(p, null));
                return null;
            }
            case "select":
                view.getSelectedRows().clear();
                for (String id : rest.split("[,\\s]+")) {
                    if (!id.isEmpty()) {
                        view.getSelectedRows().add(new ListSelectedRow(Long.parseLong(id)));
                    }
                }
                return null;
            case "set": {
                String[] p = rest.split("\\s+");
                int row = p.length > 2 ? Integer.parseInt(p[p.length - 1]) : -1;
                String text = p.length > 2 ? rest.substring(p[0].length()).trim().replaceAll("\\s+\\S+$", "")
                        : rest.substring(p[0].length()).trim();
                String entry = view.getMeta() == null ? null : view.getMeta().entryOf(p[0]);
                if (entry != null && row >= 0) {
                    view.getModel().setEntryCurrentRowIndex(entry, row);
                }
                BeforeFieldPostBackEvent post = new BeforeFieldPostBackEvent(view.getControl(p[0]), p[0], value(text),
                        entry != null && row < 0 ? view.getModel().getEntryCurrentRowIndex(entry) : row);
                view.getPlugins().forEach(pl -> pl.beforeFieldPostBack(post));
                if (!post.isCancel()) {
                    view.getModel().setValue(p[0], value(text), row);
                }
                return null;
            }
            case "addrow":
                view.getModel().createNewEntryRow(a[0]);
                return null;
            case "delrow": {
                int[] rows = {Integer.parseInt(a[1])};
                BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(new EntryProp(a[0]), rows);
                view.getPlugins().forEach(p -> p.beforeDeleteRow(before));
                if (!before.isCancel()) {
                    view.getModel().deleteEntryRows(a[0], rows);
                }
                return null;
            }
            case "click":
                click(view, a[0]);
                return null;
            case "row": {
                int row = Integer.parseInt(a[1]);
                Control grid = view.getControl(a[0]);
                view.getModel().setEntryCurrentRowIndex(a[0], row);
                for (Object l : new ArrayList<>(new java.util.LinkedHashSet<>(grid.getListeners()))) {
                    if (l instanceof RowClickEventListener) {
                        ((RowClickEventListener) l).entryRowClick(new RowClickEvent(grid, row));
                    }
                }
                return null;
            }
            case "op":
                view.invokeOperation(a[0]);
                return null;
            case "f7":
                return f7(view, a[0], a.length > 1 ? Integer.parseInt(a[1]) : -1);
            case "link": {
                int row = a.length > 1 ? Integer.parseInt(a[1]) : 0;
                if (view.isList()) {
                    view.showBill(row);
                    return null;
                }
                String entry = view.getMeta() == null ? null : view.getMeta().entryOf(a[0]);
                Control c = view.getControl(entry == null ? a[0] : entry);
                if (entry != null) {
                    view.getModel().setEntryCurrentRowIndex(entry, row);
                }
                for (Object l : new ArrayList<>(new java.util.LinkedHashSet<>(c.getListeners()))) {
                    if (l instanceof HyperLinkClickListener) {
                        ((HyperLinkClickListener) l).hyperLinkClick(new HyperLinkClickEvent(c, a[0], row));
                    }
                }
                return null;
            }
            case "answer": {
                FormView v = confirmView;
                ConfirmCallBackListener l = confirmListener;
                confirmView = null;
                confirmListener = null;
                if (v != null && l != null) {
                    v.renew();
                    v.fireConfirm(l, "yes".equalsIgnoreCase(a[0]) ? MessageBoxResult.Yes
                            : "ok".equalsIgnoreCase(a[0]) ? MessageBoxResult.OK : "cancel".equalsIgnoreCase(a[0])
                            ? MessageBoxResult.Cancel : MessageBoxResult.No);
                }
                return null;
            }
            case "close":
                if (rest.isEmpty()) {
                    view.closeByUser();
                    return null;
                }
                Object data = JSON.parse(rest);
                if (view.isList() && data instanceof JSONArray) {
                    ListSelectedRowCollection rows = new ListSelectedRowCollection();
                    for (Object id : (JSONArray) data) {
                        ListSelectedRow row = new ListSelectedRow(Store.toLong(id));
                        DynamicObject o = Store.load(view.getEntityId(), id);
                        row.setName(o == null ? null : o.getString("name"));
                        rows.add(row);
                    }
                    data = rows;
                } else if (data instanceof JSONObject && view.getMeta() != null
                        && "entity".equals(view.getMeta().json.getString("returns"))) {
                    // a dialog whose metadata says "returns": "entity" hands back a data entity of its form
                    data = Store.fromJson(view.getEntityId(), (JSONObject) data);
                } else if (data instanceof JSONObject) {
                    java.util.HashMap<String, Object> map = new java.util.HashMap<>();
                    for (java.util.Map.Entry<String, Object> e : ((JSONObject) data).entrySet()) {
                        String type = view.getMeta() == null ? null : view.getMeta().fieldType(null, e.getKey());
                        map.put(e.getKey(), Store.coerce(type, e.getValue(), null));
                    }
                    data = map;
                }
                view.returnDataToParent(data);
                view.close();
                return null;
            case "upload":
                upload(view, a[0], a[1], a.length > 2 ? rest.split("\\s+", 3)[2] : null);
                return null;
            case "remove": {
                AttachmentPanel c = view.getControl(a[0]);
                for (UploadListener l : new ArrayList<>(c.getUploadListeners())) {
                    l.remove(new UploadEvent(c, new Object[]{STAGED.get(a[0] + "/" + a[1])}));
                }
                return null;
            }
            case "import": {
                String[] p = rest.split("\\s+", 2);
                Import.run(p[0], JSON.parseObject(p[1]));
                return null;
            }
            case "fail": {
                String[] p = rest.split("\\s+", 2);
                Operations.fail(p[0], p.length > 1 ? p[1] : p[0] + " failed");
                return null;
            }
            case "filter": {
                List<Object> values = new ArrayList<>();
                for (String v : a.length > 1 ? a[1].split(",") : new String[0]) {
                    values.add(value(v));
                }
                view.setFilterValue(a[0], values);
                return null;
            }
            case "balance":
                Balance.run(a[0], a[1], a[2], a[3]);
                return null;
            case "convert":
                Convert.run(a[0], a[1], a[2], a[3]);
                return null;
            case "show":
                return show(view, a);
            default:
                throw new IllegalArgumentException("unknown verb " + w[0]);
        }
    }

    /** A file uploaded to an attachment panel (kept in the temp file cache), then its description when one is given. */
    private static void upload(FormView view, String panel, String name, String description) {
        AttachmentPanel c = view.getControl(panel);
        JSONObject file = new JSONObject(true);
        file.put("uid", "rc-upload-" + Store.genId());
        file.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(name, name.getBytes(StandardCharsets.UTF_8), 7200));
        file.put("name", name);
        STAGED.put(panel + "/" + name, file);
        for (UploadListener l : new ArrayList<>(c.getUploadListeners())) {
            l.upload(new UploadEvent(c, new Object[]{file}));
        }
        for (AttachmentMarkListener l : description == null ? new ArrayList<AttachmentMarkListener>() : c.getMarkListeners()) {
            l.mark(new AttachmentMarkEvent(c, file.getString("uid"), description));
        }
    }

    private static void click(FormView view, String key) {
        Control c = view.getControl(key);
        boolean button = false;
        for (Object l : new ArrayList<>(new java.util.LinkedHashSet<>(c.getListeners()))) {
            if (l instanceof ClickListener) {
                button = true;
                ((ClickListener) l).click(new EventObject(c));
            }
        }
        if (button) {
            return;
        }
        String op = view.getMeta() == null ? null : view.getMeta().item(key);
        BeforeItemClickEvent before = new BeforeItemClickEvent(c, key, op);
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent evt = new ItemClickEvent(c, key, op);
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.itemClick(evt);
        }
        if (op != null) {
            view.invokeOperation(op);
        }
    }

    /** Opens an F7 picker: the filters the plugins set and the ids they let through. */
    public static String f7(FormView view, String field, int row) {
        List<QFilter> filters = new ArrayList<>();
        String type = view.getMeta() == null ? null : view.getMeta().fieldType(view.getMeta().entryOf(field), field);
        if (type == null && field.contains(".") && view.getMeta() != null) {
            type = view.getMeta().fieldType(null, field.substring(0, field.indexOf('.')));
        }
        if (view.isList()) {
            BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(view, field);
            for (AbstractFormPlugin p : view.getPlugins()) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).filterContainerBeforeF7Select(evt);
                }
            }
            if (evt.isCancel()) {
                return "f7 " + field + ": cancelled";
            }
            filters.addAll(evt.getQFilters());
        } else {
            Control c = view.getControl(field);
            if (row >= 0 && view.getMeta() != null && view.getMeta().entryOf(field) != null) {
                view.getModel().setEntryCurrentRowIndex(view.getMeta().entryOf(field), row); // the picker's row has the focus
            }
            BeforeF7SelectEvent evt = new BeforeF7SelectEvent(c, new FieldProp(field), row);
            for (Object l : new ArrayList<>(new java.util.LinkedHashSet<>(c.getListeners()))) {
                if (l instanceof BeforeF7SelectListener) {
                    ((BeforeF7SelectListener) l).beforeF7Select(evt);
                }
            }
            if (evt.isCancel()) {
                return "f7 " + field + ": cancelled";
            }
            ListShowParameter p = (ListShowParameter) evt.getFormShowParameter();
            filters.addAll(p.getListFilterParameter().getQFilters());
            if (p.getListFilterParameter().getFilter() != null) {
                filters.add(p.getListFilterParameter().getFilter());
            }
            filters.addAll(evt.getCustomQFilters());
        }
        String ref = view.isList() && view.getMeta() != null ? view.getMeta().columnRef(field) : Meta.refOf(type);
        String ids = "";
        if (ref != null) {
            List<Object> found = new ArrayList<>();
            Store.find(ref, filters.toArray(new QFilter[0])).forEach(o -> found.add(o.getPkValue()));
            ids = " -> " + ref + " " + found;
        }
        return "f7 " + field + ": " + filters + ids;
    }

    private static String show(FormView view, String[] a) {
        if (a.length > 1 && "entity".equals(a[0])) {
            return Json.text(Store.find(a[1]));
        }
        if (a.length == 0) {
            return Json.text(view.getModel().getDataEntity());
        }
        Object v = view.getModel().getValue(a[0], a.length > 1 ? Integer.parseInt(a[1]) : -1);
        return a[0] + " = " + Json.text(v == null && view.getModel().getDataEntity().get(a[0]) != null
                ? view.getModel().getDataEntity().get(a[0]) : v);
    }
}
