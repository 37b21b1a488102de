// Stand-in for the platform class kd.bos.form.field.FieldEdit: the edit control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        show("mustInput", mustInput);
    }
}
