// Stand-in for the platform class kd.bos.dataentity.entity.LocaleString: a text with one locale value.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * Holds one value whatever the language in this stub; the platform's LocaleString keeps one text
 * per language.
 */
public class LocaleString implements ILocaleString, Serializable {
    private static final long serialVersionUID = 1L;

    private String localeValue;

    public LocaleString() {
    }

    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }

    @Override
    public String getLocaleValue() {
        return localeValue;
    }

    @Override
    public void setLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocaleString && Objects.equals(localeValue, ((LocaleString) other).localeValue);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(localeValue);
    }

    @Override
    public String toString() {
        return localeValue == null ? "" : localeValue;
    }
}
