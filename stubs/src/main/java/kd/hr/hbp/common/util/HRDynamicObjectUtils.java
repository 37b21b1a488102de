// Stand-in for the HR base platform class kd.hr.hbp.common.util.HRDynamicObjectUtils: copies the values of one
// object into another.
package kd.hr.hbp.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class HRDynamicObjectUtils {

    /**
     * Copies every value of the source into the target except the primary key ("id"): referenced objects are
     * shared, entry rows are copied as new rows (without their ids).
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> value : source.getValues().entrySet()) {
            if ("id".equals(value.getKey())) {
                continue;
            }
            if (value.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value.getValue();
                DynamicObjectCollection copies = new DynamicObjectCollection(rows.getDynamicObjectType(), target);
                for (DynamicObject row : rows) {
                    DynamicObject copyRow = new DynamicObject(row.getDataEntityType());
                    copy(row, copyRow);
                    copies.add(copyRow);
                }
                target.set(value.getKey(), copies);
            } else {
                target.set(value.getKey(), value.getValue());
            }
        }
    }
}
