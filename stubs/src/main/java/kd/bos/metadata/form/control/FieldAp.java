// Stand-in for the platform class kd.bos.metadata.form.control.FieldAp: the description of a field's control.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {
    private DecimalField field;
    private boolean fireUpdEvt;
    private int fieldStyle;
    private LocaleString labelWidth;
    private String labelDirection;

    public void setField(DecimalField field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }

    public void setLabelWidth(LocaleString labelWidth) {
        this.labelWidth = labelWidth;
    }

    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("field", field == null ? null : field.getDescription());
        control.put("fireUpdEvt", fireUpdEvt);
        control.put("fieldStyle", fieldStyle);
        control.put("labelWidth", labelWidth == null ? null : labelWidth.getLocaleValue());
        control.put("labelDirection", labelDirection);
        return control;
    }
}
