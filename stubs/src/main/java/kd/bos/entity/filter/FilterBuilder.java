// Stand-in for the platform class kd.bos.entity.filter.FilterBuilder: turns a filter condition on an entity into
// QFilters, one per row (values typed by the field: numbers for decimal and integer fields, texts otherwise), and
// their join in row order.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        qFilters.clear();
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            qFilters.add(toQFilter(row));
            QFilter joined = toQFilter(row);
            if (qFilter == null) {
                qFilter = joined;
            } else if ("1".equals(row.getLogic())) {
                qFilter.or(joined);
            } else {
                qFilter.and(joined);
            }
        }
    }

    /** The rows' filters joined; null for a condition without rows. */
    public QFilter getQFilter() {
        return qFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    private QFilter toQFilter(SimpleFilterRow row) {
        IDataEntityProperty property = entityType.getProperties().get(row.getFieldName());
        boolean number = property instanceof DecimalProp || property instanceof IntegerProp;
        List<Object> values = new ArrayList<>();
        for (Object value : row.getValue()) {
            values.add(number && value != null ? new BigDecimal(value.toString()) : value == null ? null : value.toString());
        }
        String compareType = row.getCompareType().trim().toLowerCase();
        if (compareType.endsWith("in")) {
            return new QFilter(row.getFieldName(), compareType, values);
        }
        return new QFilter(row.getFieldName(), compareType, values.isEmpty() ? null : values.get(0));
    }
}
