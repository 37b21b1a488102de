// Stand-in for the platform enum kd.bos.form.MessageBoxOptions: the buttons a confirm offers.
package kd.bos.form;

public enum MessageBoxOptions {
    None,
    OK,
    OKCancel
}
