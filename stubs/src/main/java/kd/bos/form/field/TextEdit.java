// Stand-in for the platform class kd.bos.form.field.TextEdit: the edit control of a field.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
