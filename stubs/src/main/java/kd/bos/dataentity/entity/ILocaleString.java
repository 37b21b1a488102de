// Stand-in for the platform interface kd.bos.dataentity.entity.ILocaleString: a multi-language text.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();

    void setLocaleValue(String localeValue);
}
