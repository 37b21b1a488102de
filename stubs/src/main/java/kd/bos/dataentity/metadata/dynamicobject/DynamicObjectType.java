// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the type of a
// DynamicObject, named by the entity number (or the entry key for entry rows); its display name is the registered
// form's name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.FormRegistry;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(FormRegistry.isRegistered(name) ? FormRegistry.get(name).name : name);
    }

    @Override
    public String toString() {
        return name;
    }
}
