// Stand-in for the host platform: an attachment panel; it keeps its upload and mark listeners (the runner's upload fires them).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<AttachmentMarkListener> markListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void addMarkListener(AttachmentMarkListener listener) {
        markListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    public List<AttachmentMarkListener> getMarkListeners() {
        return markListeners;
    }
}
