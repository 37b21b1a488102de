// Stand-in for the platform class kd.bos.metadata.form.FormMetadata: a form's metadata; its items are the controls
// of the entity's fields, each shown in the page states the registry's "visible" gives (all states by default).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.host.FormRegistry;
import kd.bos.metadata.form.control.FieldAp;

public class FormMetadata {
    private static final String ALL_STATES = "init,new,edit,view";

    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(FormRegistry.Form form) {
        for (IDataEntityProperty property : form.properties) {
            if (property instanceof DynamicCollectionProperty) {
                continue;
            }
            FieldAp fieldAp = new FieldAp();
            fieldAp.setId(property.getName());
            fieldAp.setKey(property.getName());
            fieldAp.setVisible(form.visible.getOrDefault(property.getName(), ALL_STATES));
            items.add(fieldAp);
        }
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
