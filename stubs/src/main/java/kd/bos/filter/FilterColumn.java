// Stand-in for the platform class kd.bos.filter.FilterColumn: one field of a list's filter panel, with the default
// value the panel starts with.
package kd.bos.filter;

import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private Object defaultValue;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** Several default values (a multi-select filter field). */
    public void setDefaultValues(Object... defaultValues) {
        this.defaultValue = java.util.Arrays.asList(defaultValues);
    }

    /** Several default values (a multi-select filter); read back through getDefaultValue as the list. */
    public void setDefaultValues(List<String> defaultValues) {
        this.defaultValue = defaultValues;
    }
}
