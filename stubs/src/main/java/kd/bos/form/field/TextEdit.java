// Stand-in for the platform class kd.bos.form.field.TextEdit: the edit control of a field.
package kd.bos.form.field;

import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;

public class TextEdit extends FieldEdit {

    /** Whether the user may edit the field: the page is not in view status and the field is not disabled. */
    public boolean checkEditFieldStatus() {
        return !OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())
                && !Boolean.FALSE.equals(((FormView) getView()).getControlState(getKey()).get("enable"));
    }
}
