// Stand-in for the host platform: a basedata field editor; its F7 listeners set the picker's filters.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        getListeners().add(listener);
    }

    /** Opens the field's F7 picker, as the runner's f7 line does. */
    public void click() {
        log(standin.Host.f7((standin.FormView) view, key, -1));
    }
}
