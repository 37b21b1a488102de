// Stand-in for the platform class kd.bos.form.control.Label: a text label.
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        show("text", text);
    }
}
