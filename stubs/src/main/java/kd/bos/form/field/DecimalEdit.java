// Stand-in for the platform class kd.bos.form.field.DecimalEdit: the edit control of a field.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
