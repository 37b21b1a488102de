// Stand-in for the platform class kd.bos.form.control.OperationColumn: an entry grid's column of operation links.
package kd.bos.form.control;

public class OperationColumn extends Control {
}
