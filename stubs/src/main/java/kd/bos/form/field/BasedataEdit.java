// Stand-in for the platform class kd.bos.form.field.BasedataEdit: a base-data field; clicking it opens its
// selection list (the host fires beforeF7Select, records the list's filters as "f7Filters" and opens the list page
// when the registry names one, f7List).
package kd.bos.form.field;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormView;

public class BasedataEdit extends FieldEdit {

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listen("beforeF7", listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        listen("afterF7", listener);
    }

    /** Opens the selection list, as the user's click on the field does. */
    public void click() {
        ((FormView) getView()).openF7(getKey(), -1);
    }
}
