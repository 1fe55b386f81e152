// Stand-in for the host platform: listens for attachment descriptions.
package kd.bos.form.control.events;

public interface AttachmentMarkListener {
    void mark(AttachmentMarkEvent evt);
}
