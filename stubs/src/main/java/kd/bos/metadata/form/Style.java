// Stand-in for the platform class kd.bos.metadata.form.Style: the style of a control (its margin).
package kd.bos.metadata.form;

public class Style {
    private Margin margin;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    @Override
    public String toString() {
        return "margin " + margin;
    }
}
