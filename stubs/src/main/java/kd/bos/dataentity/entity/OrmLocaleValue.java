// Stand-in for the platform class kd.bos.dataentity.entity.OrmLocaleValue: the multi-language text value a record
// holds for a text field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String localeValue) {
        super(localeValue);
    }
}
