// Stand-in for the platform class kd.bos.form.container.Container: a panel holding controls; controls added at run
// time are recorded in its view.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void addControls(List<Control> controls) {
        items.addAll(controls);
        List<String> keys = new ArrayList<>();
        items.forEach(control -> keys.add(control.getKey()));
        show("items", keys);
    }
}
