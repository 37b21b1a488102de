// Stand-in for the platform class kd.bos.form.field.RadioEdit: one radio button of a radio group.
package kd.bos.form.field;

public class RadioEdit extends FieldEdit {
}
