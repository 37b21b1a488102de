// Stand-in for the platform class kd.bos.form.field.RadioEdit: one radio button of a radio group.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class RadioEdit extends FieldEdit {

    /** The text the radio button shows. */
    public void setCaption(LocaleString caption) {
        show("caption", caption == null ? null : caption.getLocaleValue());
    }
}
