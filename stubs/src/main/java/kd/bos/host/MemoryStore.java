// Part of the host stand-in: stands in for the platform's database. One in-memory table per entity number (forms
// whose entities share a table, as the registry says, share it); rows are kept and handed out as copies typed by
// the entity asked for, so a caller changes the store only by saving; new ids come from a counter.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private MemoryStore() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Saves the object under its entity number; gives it and its entry rows ids where they have none. */
    public static synchronized DynamicObject save(DynamicObject object) {
        giveIds(object);
        table(object.getDataEntityType().getName()).put(((Number) object.getPkValue()).longValue(), copy(object));
        return object;
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (QFilter.matchesAll(row, filters)) {
                rows.add(copy(row, entity));
            }
        }
        return rows;
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject row = pk == null ? null : table(entity).get(Long.valueOf(pk.toString()));
        return row == null ? null : copy(row, entity);
    }

    /**
     * The record a reference with that id points to: the stored record of the entity, a bare reference (only its
     * id) when none is stored, or null for no id (empty or 0), as a base-data value given by its id.
     */
    public static DynamicObject reference(String entity, Object id) {
        if (id == null || "".equals(id.toString()) || "0".equals(id.toString())) {
            return null;
        }
        DynamicObject stored = get(entity, id);
        if (stored != null) {
            return stored;
        }
        DynamicObject reference = new DynamicObject(new DynamicObjectType(entity));
        reference.set("id", id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString()));
        return reference;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        Map<Long, DynamicObject> table = table(entity);
        int before = table.size();
        table.values().removeIf(row -> QFilter.matchesAll(row, filters));
        return before - table.size();
    }

    /** Empties every table (a fresh database). */
    public static synchronized void clear() {
        TABLES.clear();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(FormRegistry.tableOf(entity), key -> new LinkedHashMap<>());
    }

    private static void giveIds(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || ((Number) pk).longValue() == 0L) {
            object.set("id", newId());
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(MemoryStore::giveIds);
            }
        }
    }

    /** A deep copy: entry rows and referenced objects are copied too; entry rows are typed by the entry's key. */
    public static DynamicObject copy(DynamicObject object) {
        return copy(object, object.getDataEntityType());
    }

    private static DynamicObject copy(DynamicObject object, String entity) {
        return copy(object, entity.equals(object.getDataEntityType().getName())
                ? object.getDataEntityType() : new DynamicObjectType(entity));
    }

    private static DynamicObject copy(DynamicObject object, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        object.getValues().forEach((name, value) -> copy.set(name, copyValue(type, name, value)));
        return copy;
    }

    private static Object copyValue(DynamicObjectType parentType, String name, Object value) {
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectType itemType = rows.getDynamicObjectType().getName().equals(name)
                    ? rows.getDynamicObjectType() : parentType.getItemType(name);
            DynamicObjectCollection copy = value instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection(itemType, null) : new DynamicObjectCollection(itemType, null);
            rows.forEach(row -> copy.add(copy(row, itemType)));
            return copy;
        }
        if (value instanceof LocaleString) {
            return new OrmLocaleValue(((LocaleString) value).getLocaleValue());
        }
        return value;
    }
}
