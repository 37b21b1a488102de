// Stand-in for the platform class kd.bos.form.field.RadioGroupEdit: a radio group field.
package kd.bos.form.field;

public class RadioGroupEdit extends ComboEdit {
}
