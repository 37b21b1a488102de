// Stand-in for the platform class kd.bos.metadata.form.Margin: the margins of a control.
package kd.bos.metadata.form;

public class Margin {
    private String right;
    private String bottom;

    public void setRight(String right) {
        this.right = right;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    @Override
    public String toString() {
        return "right " + right + " bottom " + bottom;
    }
}
