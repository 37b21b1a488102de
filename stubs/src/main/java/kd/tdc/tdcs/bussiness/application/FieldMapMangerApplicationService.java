// Stand-in for the tdcs class kd.tdc.tdcs.bussiness.application.FieldMapMangerApplicationService: field maps,
// which say which field of a source entity fills which field of a target entity, and the copying of values along
// them. The field-map designer is not rebuilt: the maps an administrator set up are kept in memory; a map not set
// up has no field.
package kd.tdc.tdcs.bussiness.application;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FieldMapMangerApplicationService {
    private static final FieldMapMangerApplicationService INSTANCE = new FieldMapMangerApplicationService();
    private static final String SOURCE_FIELD = "sourcefield";
    private static final String TARGET_FIELD = "targetfield";

    private final Map<Long, String[]> entities = new LinkedHashMap<>();
    private final Map<Long, Map<String, String>> fields = new LinkedHashMap<>();

    public static FieldMapMangerApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * The field rows (sourcefield, targetfield) of the map with that id; none unless the map is set up for that
     * source and target entity.
     */
    public synchronized DynamicObjectCollection getFieldCollectionByFieldMap(String sourceEntity, String targetEntity,
            long fieldMapId) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("fieldmapentry"), null);
        String[] mapped = entities.get(fieldMapId);
        if (mapped == null || !mapped[0].equals(sourceEntity) || !mapped[1].equals(targetEntity)) {
            return rows;
        }
        fields.get(fieldMapId).forEach((source, target) -> {
            DynamicObject row = rows.addNew();
            row.set(SOURCE_FIELD, source);
            row.set(TARGET_FIELD, target);
        });
        return rows;
    }

    /**
     * Copies along the field rows: each target field takes the source field's value (a dotted source path walks
     * references); referenced objects are shared, entry rows are copied as new rows.
     */
    public void copyByFieldMap(DynamicObject source, DynamicObject target, DynamicObjectCollection fieldRows) {
        for (DynamicObject row : fieldRows) {
            Object value = source.get(row.getString(SOURCE_FIELD));
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection copies = new DynamicObjectCollection(
                        ((DynamicObjectCollection) value).getDynamicObjectType(), target);
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    DynamicObject copy = new DynamicObject(entryRow.getDataEntityType());
                    entryRow.getValues().forEach((name, each) -> {
                        if (!"id".equals(name)) {
                            copy.set(name, each);
                        }
                    });
                    copies.add(copy);
                }
                value = copies;
            }
            target.set(row.getString(TARGET_FIELD), value);
        }
    }

    /**
     * Host part: an administrator sets up the field map with that id from the source to the target entity
     * (source field to target field, in order).
     */
    public synchronized void setFieldMap(long fieldMapId, String sourceEntity, String targetEntity,
            Map<String, String> sourceToTarget) {
        entities.put(fieldMapId, new String[]{sourceEntity, targetEntity});
        fields.put(fieldMapId, new LinkedHashMap<>(sourceToTarget));
    }
}
