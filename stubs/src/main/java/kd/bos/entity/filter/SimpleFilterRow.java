// Stand-in for the platform class kd.bos.entity.filter.SimpleFilterRow: one row of a filter condition: a field, a
// compare type (=, !=, >, >=, <, <=, in, not in, like, not like, is null, is not null), its values, and how it joins
// the rows before it (logic "1" OR, otherwise AND).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {
    private String fieldName;
    private String compareType;
    private List<Object> value = new ArrayList<>();
    private String logic;

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String fieldName, String compareType, String logic, Object... values) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        this.logic = logic;
        for (Object each : values) {
            value.add(each);
        }
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<Object> getValue() {
        return value;
    }

    public void setValue(List<Object> value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
