// Stand-in for the platform class kd.bos.form.control.events.EntryGridBindDataEvent: an entry grid binding its rows.
package kd.bos.form.control.events;

import java.util.EventObject;

public class EntryGridBindDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public EntryGridBindDataEvent(Object source) {
        super(source);
    }
}
