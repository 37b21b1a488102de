// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the type of a
// DynamicObject, named by the entity number (or the entry key for entry rows). Its properties are the entity's
// registered metadata (FormRegistry "properties"), or those its parent's metadata gives an entry; its display name
// is the registered form's name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.host.FormRegistry;

public class DynamicObjectType implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private transient DataEntityPropertyCollection properties;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public DynamicObjectType(String name, DataEntityPropertyCollection properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        if (properties == null) {
            properties = FormRegistry.propertiesOf(name);
        }
        return properties;
    }

    /** Adds a property to the type at run time. */
    public DynamicProperty registerProperty(String name, Class<?> propertyType, Object defaultValue, boolean readOnly) {
        DynamicProperty property = new DynamicProperty(name);
        getProperties().add(property);
        return property;
    }

    /** The type of the rows of one of this type's entries: from the metadata, else a plain type named by the key. */
    public DynamicObjectType getItemType(String entryKey) {
        IDataEntityProperty property = getProperties().get(entryKey);
        return property instanceof DynamicCollectionProperty
                ? ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType()
                : new DynamicObjectType(entryKey, new DataEntityPropertyCollection());
    }

    public LocaleString getDisplayName() {
        return new LocaleString(FormRegistry.isRegistered(name) ? FormRegistry.get(name).name : name);
    }

    @Override
    public String toString() {
        return name;
    }
}
