// Stand-in for the host platform: an attachment panel; it keeps its upload and mark listeners (the runner's upload fires them).
package kd.bos.form.control;

import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    public void addUploadListener(UploadListener listener) {
        getListeners().add(listener);
    }

    public void addMarkListener(AttachmentMarkListener listener) {
        getListeners().add(listener);
    }
}
