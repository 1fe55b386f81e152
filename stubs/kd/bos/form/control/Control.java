// Stand-in for the host platform: a control of a form; it keeps the listeners the plugins register.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<Object> listeners = new ArrayList<>();

    public Control() {
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public List<Object> getListeners() {
        return listeners;
    }

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        listeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public void setVisible(boolean visible) {
        view.setVisible(visible, key);
    }

    public void setEnable(boolean enable) {
        view.setEnable(enable, key);
    }

    protected void log(String what) {
        ((standin.FormView) view).log(what);
    }
}
