// Stand-in for the platform interface kd.bos.form.control.events.UploadListener: told after files are uploaded to
// or removed from an attachment panel.
package kd.bos.form.control.events;

public interface UploadListener {
    default void afterUpload(UploadEvent evt) {
    }

    default void afterRemove(UploadEvent evt) {
    }
}
