// Stand-in for the platform class kd.bos.form.control.events.UploadEvent: files uploaded or removed (their
// attachment descriptions, as maps, are the urls).
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}
