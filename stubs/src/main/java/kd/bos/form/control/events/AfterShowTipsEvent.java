// Stand-in for the platform class kd.bos.form.control.events.AfterShowTipsEvent: a control has shown its tips.
package kd.bos.form.control.events;

import java.util.EventObject;

public class AfterShowTipsEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterShowTipsEvent(Object source) {
        super(source);
    }
}
