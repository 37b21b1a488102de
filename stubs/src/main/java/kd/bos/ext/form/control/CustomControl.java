// Stand-in for the platform class kd.bos.ext.form.control.CustomControl: a custom client control; the data sent to
// it is recorded in its view ("data"), and its events reach the page's plug-ins (host: FormView.customEvent).
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    /** Sends the data to the client control. */
    public void setData(Object data) {
        show("data", data);
    }
}
