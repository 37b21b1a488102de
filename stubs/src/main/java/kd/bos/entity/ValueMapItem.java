// Stand-in for the platform class kd.bos.entity.ValueMapItem: one value of a combo field with its name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    private final String value;
    private final String name;

    public ValueMapItem(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return new LocaleString(name);
    }

    @Override
    public String toString() {
        return value + "=" + name;
    }
}
