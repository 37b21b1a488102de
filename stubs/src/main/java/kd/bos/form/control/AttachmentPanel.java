// Stand-in for the platform class kd.bos.form.control.AttachmentPanel: a panel of attachments; the attachments it
// holds are recorded in its view ("attachments"), and the user's uploads and removals go to its listeners (host:
// FormView.upload and FormView.removeAttachment).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.form.FormView;

public class AttachmentPanel extends Control {

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getAttachmentData() {
        Object held = ((FormView) getView()).getControlState(getKey()).get("attachments");
        return held == null ? new ArrayList<>() : new ArrayList<>((List<Map<String, Object>>) held);
    }

    /** Shows these attachments. */
    public void bindData(List<Map<String, Object>> attachments) {
        show("attachments", new ArrayList<>(attachments));
    }

    /** Adds these attachments to the panel. */
    public void upload(List<Map<String, Object>> attachments) {
        List<Map<String, Object>> held = getAttachmentData();
        held.addAll(attachments);
        show("attachments", held);
    }

    public void remove(Map<String, Object> attachment) {
        List<Map<String, Object>> held = getAttachmentData();
        held.remove(attachment);
        show("attachments", held);
    }

    public void addUploadListener(UploadListener listener) {
        listen("upload", listener);
    }
}
