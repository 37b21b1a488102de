// Stand-in for the platform class kd.bos.form.field.FieldEdit: the edit control of a field.
package kd.bos.form.field;

import kd.bos.bill.OperationStatus;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {

    /** Whether the user may edit the field now: the page isn't in view status and the field isn't disabled. */
    public boolean checkEditFieldStatus() {
        FormView formView = (FormView) getView();
        return formView.getFormShowParameter().getStatus() != OperationStatus.VIEW
                && !Boolean.FALSE.equals(formView.getControlState(getKey()).get("enable"));
    }

    public void setMustInput(boolean mustInput) {
        show("mustInput", mustInput);
    }
}
