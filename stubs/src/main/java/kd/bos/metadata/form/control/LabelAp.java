// Stand-in for the platform class kd.bos.metadata.form.control.LabelAp: the description of a label built at run
// time; its name is the text it shows.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<Label> {
    private String lineHeight;

    public void setLineHeight(String lineHeight) {
        this.lineHeight = lineHeight;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("lineHeight", lineHeight);
        return control;
    }
}
