// Stand-in for the platform class kd.bos.form.control.Button: a button.
package kd.bos.form.control;

public class Button extends Control {
}
