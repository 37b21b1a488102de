// Stand-in for the platform enum kd.bos.form.ConfirmTypes: the look of a confirm.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
