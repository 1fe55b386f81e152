// Stand-in for the host platform: the editor of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        log("mustinput " + mustInput + ": " + key);
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        log("caption " + key + ": " + caption);
    }
}
