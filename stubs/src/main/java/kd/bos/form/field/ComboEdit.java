// Stand-in for the platform class kd.bos.form.field.ComboEdit: a combo field; the options it is given are recorded
// in its view as "comboItems".
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    public void setComboItems(List<ComboItem> comboItems) {
        show("comboItems", new ArrayList<>(comboItems));
    }
}
