// Stand-in for the platform class kd.bos.form.control.Control: a control of a form page; what it is told to show
// is recorded in its view, and the listeners added to it are kept there for the host to call.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TipsListener;
import kd.bos.mvc.form.FormView;

public class Control {
    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The page statuses (e.g. "view") in which the control is locked, as its metadata says ("lock" in its state). */
    public String getLock() {
        return (String) ((FormView) view).getControlState(key).get("lock");
    }

    public void addClickListener(ClickListener listener) {
        listen("click", listener);
    }

    public void addTipsListener(TipsListener listener) {
        listen("tips", listener);
    }

    /** Records a property the page shows for this control (host part). */
    protected void show(String property, Object value) {
        ((FormView) view).getControlState(key).put(property, value);
    }

    /** Keeps a listener of this control in its view, for the host to call (host part). */
    protected void listen(String kind, Object listener) {
        ((FormView) view).addListener(key, kind, listener);
    }
}
