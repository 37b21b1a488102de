// Stand-in for the platform class kd.bos.form.container.Container: a panel holding controls; the descriptions of the
// controls added at run time are recorded in its view ("items").
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();
    private final List<Map<String, Object>> added = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /** Adds controls, each given by its description (createControl of its metadata). */
    public void addControls(List<Map<String, Object>> controls) {
        added.addAll(controls);
        show("items", new ArrayList<>(added));
    }
}
