// Stand-in for the platform class kd.bos.form.field.RadioEdit: one radio button of a radio group; its group, option
// id and caption are recorded in the view.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class RadioEdit extends FieldEdit {

    public void setGroup(String group) {
        show("group", group);
    }

    public void setId(String id) {
        show("id", id);
    }

    /** The text the radio button shows. */
    public void setCaption(LocaleString caption) {
        show("caption", caption == null ? null : caption.getLocaleValue());
    }
}
