// Stand-in for the platform class kd.bos.form.field.MulComboEdit: a multi-select combo field.
package kd.bos.form.field;

import kd.bos.form.control.events.ItemClickListener;

public class MulComboEdit extends ComboEdit {
    public void addItemClickListener(ItemClickListener listener) {
        listen("itemClick", listener);
    }
}
