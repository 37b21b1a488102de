// Stand-in for the platform class kd.bos.entity.datamodel.ListSelectedRow: a row selected in a list, with the name
// the list shows for it; two rows are the same row when their primary keys are.
package kd.bos.entity.datamodel;

import java.util.Objects;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private String name;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ListSelectedRow && Objects.equals(String.valueOf(primaryKeyValue),
                String.valueOf(((ListSelectedRow) other).primaryKeyValue));
    }

    @Override
    public int hashCode() {
        return String.valueOf(primaryKeyValue).hashCode();
    }
}
