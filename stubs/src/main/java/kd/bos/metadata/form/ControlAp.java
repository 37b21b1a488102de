// Stand-in for the platform class kd.bos.metadata.form.ControlAp: the design-time description of a control; it
// describes itself for the client (createControl) and builds its run-time control (buildRuntimeControl).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.metadata.AbstractElement;

public class ControlAp<T extends Control> extends AbstractElement {
    private String id;
    private LocaleString name;
    private String visible = "";
    private Style style;
    private LocaleString width;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** Where the control shows (e.g. "init,new,edit,view"). */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    /** The description the client draws the control from. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", id);
        control.put("key", getKey());
        control.put("name", name == null ? null : name.getLocaleValue());
        if (width != null) {
            control.put("width", width.getLocaleValue());
        }
        if (style != null) {
            control.put("style", style.toString());
        }
        return control;
    }

    /** The run-time control of this description. */
    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(getKey());
        return control;
    }
}
