// Stand-in for the platform class kd.bos.form.field.ComboEdit: a combo field; the options it is given are recorded
// in its view as "comboItems".
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> comboItems) {
        show("comboItems", comboItems == null ? null : new ArrayList<>(comboItems));
    }
}
