// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObject: values held by property name under a
// type named by the entity number; a dotted name walks through referenced objects; the primary key is "id"; entry
// rows are collections typed by the entity's metadata for that entry; a base-data property set to an id holds the
// record of that id; a number set on a decimal property is held as BigDecimal; "x_id" is the id of the reference x;
// a text property that was never set reads as an empty text, as the platform's text fields do.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.host.MemoryStore;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            Object reference = name.endsWith("_id") ? values.get(name.substring(0, name.length() - 3)) : null;
            if (reference instanceof DynamicObject) {
                return ((DynamicObject) reference).getPkValue();
            }
            return type.getProperties().get(name) instanceof TextProp ? "" : null;
        }
        Object head = values.get(name.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    /**
     * Sets a value; a base-data property given an id (its metadata says so) takes the record of that id, and a number
     * set on a decimal property is held as BigDecimal, as the property's type converts it.
     */
    public void set(String name, Object value) {
        if (value != null && !(value instanceof DynamicObject) && !(value instanceof DynamicObjectCollection)) {
            IDataEntityProperty property = type.getProperties().get(name);
            if (property instanceof BasedataProp && !(property instanceof MulBasedataProp)) {
                value = MemoryStore.reference(((BasedataProp) property).getBaseEntityId(), value);
            } else if (value instanceof Number && !(value instanceof BigDecimal) && property instanceof DecimalProp) {
                value = new BigDecimal(value.toString());
            }
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof String ? Long.parseLong((String) value) : ((Number) value).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString())
                || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** A multi-language text; a plain text value is turned into the record's text value, an unset one into an empty one. */
    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof OrmLocaleValue) {
            return (OrmLocaleValue) value;
        }
        OrmLocaleValue text = new OrmLocaleValue(value == null ? null : value.toString());
        if (name.indexOf('.') < 0) {
            values.put(name, text);
        }
        return text;
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** The rows of an entry (or a multi-select field); created empty, typed by the metadata, when first asked for. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            value = new DynamicObjectCollection(type.getItemType(name), this);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** The properties held, in the order they were first set. */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
