// Stand-in for the platform class kd.bos.form.control.FilterGrid: a grid where the user writes a condition on the
// fields of an entity. Its columns (each {"fieldName", "caption"}; a base-data field offers its .number and .name)
// and the condition it holds ("value") are recorded in the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.mvc.form.FormView;

public class FilterGrid extends Control {

    /** What the grid holds as the user edits it. */
    public static class FilterGridState {
        private final FilterCondition filterCondition;

        FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }

    /** The entity whose fields the grid offers. */
    public void setEntityNumber(String entityNumber) {
        show("entityNumber", entityNumber);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty property : new MainEntityType(entityNumber).getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                continue;
            }
            String caption = ((DynamicProperty) property).getDisplayName().getLocaleValue();
            if (property instanceof BasedataProp) {
                columns.add(column(property.getName() + ".number", caption));
                columns.add(column(property.getName() + ".name", caption));
            } else {
                columns.add(column(property.getName(), caption));
            }
        }
        show("filterColumns", columns);
    }

    private static Map<String, Object> column(String fieldName, String caption) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("caption", caption);
        return column;
    }

    /** The columns offered; a plug-in may remove some. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getFilterColumns() {
        Object columns = state().get("filterColumns");
        if (columns == null) {
            columns = new ArrayList<Map<String, Object>>();
            show("filterColumns", columns);
        }
        return (List<Map<String, Object>>) columns;
    }

    /** Shows the condition in the grid (also what the user's editing leaves there). */
    public void SetValue(FilterCondition condition) {
        show("value", condition);
    }

    public FilterGridState getFilterGridState() {
        FilterCondition condition = (FilterCondition) state().get("value");
        return new FilterGridState(condition == null ? new FilterCondition() : condition);
    }

    private Map<String, Object> state() {
        return ((FormView) getView()).getControlState(getKey());
    }
}
