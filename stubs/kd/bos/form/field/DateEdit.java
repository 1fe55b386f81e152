// Stand-in for the host platform: a date field editor.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    public void setMaxDate(Date date) {
        log("maxdate " + key + ": " + standin.Json.text(date));
    }
}
