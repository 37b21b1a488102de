// Stand-in for the tdcs class kd.tdc.tdcs.bussiness.application.FieldMapMangerApplicationService: field maps,
// which say which field of a source entity fills which field of a target entity, and the copying of values along
// them. The field-map designer is not rebuilt: the maps an app presets ship with it as fieldmaps/<map id>.json
// ({"source": entity, "target": entity, "fields": {source field: target field}}), read as system parameters are;
// a map not shipped has no field.
package kd.tdc.tdcs.bussiness.application;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FieldMapMangerApplicationService {
    private static final FieldMapMangerApplicationService INSTANCE = new FieldMapMangerApplicationService();
    private static final String SOURCE_FIELD = "sourcefield";
    private static final String TARGET_FIELD = "targetfield";

    private static final Map<Long, JSONObject> MAPS = new ConcurrentHashMap<>();

    public static FieldMapMangerApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * The field rows (sourcefield, targetfield) of the map with that id; none unless the map is shipped for that
     * source and target entity.
     */
    public DynamicObjectCollection getFieldCollectionByFieldMap(String sourceEntity, String targetEntity,
            long fieldMapId) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("fieldmapentry"), null);
        JSONObject map = MAPS.computeIfAbsent(fieldMapId, FieldMapMangerApplicationService::load);
        if (!sourceEntity.equals(map.getString("source")) || !targetEntity.equals(map.getString("target"))) {
            return rows;
        }
        map.getJSONObject("fields").forEach((source, target) -> {
            DynamicObject row = rows.addNew();
            row.set(SOURCE_FIELD, source);
            row.set(TARGET_FIELD, target);
        });
        return rows;
    }

    private static JSONObject load(long fieldMapId) {
        try (InputStream in = FieldMapMangerApplicationService.class.getClassLoader()
                .getResourceAsStream("fieldmaps/" + fieldMapId + ".json")) {
            if (in == null) {
                return new JSONObject();
            }
            return JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("field map unreadable: " + fieldMapId, e);
        }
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
}
