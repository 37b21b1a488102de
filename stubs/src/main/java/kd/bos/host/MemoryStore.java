// Part of the host stand-in: stands in for the platform's database. One in-memory table per entity number (forms
// whose entities share a table, as the registry says, share it); rows are kept and handed out as copies typed by
// the entity asked for, so a caller changes the store only by saving; new ids come from a counter. A reference is
// read as the referenced record as it is stored now (by its type's entity and id, or for a bare id by the property's
// base entity), one instance per entity and id within one loaded record; one that isn't stored stays as it was saved.
// Saving a new record whose entity has a creator field sets it to the current user.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static final String CREATOR = "creator";

    private MemoryStore() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /**
     * Saves the object under its entity number; gives it and its entry rows ids where they have none, and a new one
     * its creator (the current user) where its entity has that field and none is given.
     */
    public static synchronized DynamicObject save(DynamicObject object) {
        Object pk = object.getPkValue();
        if ((pk == null || ((Number) pk).longValue() == 0L) && object.get(CREATOR) == null
                && object.getDataEntityType().getProperties().get(CREATOR) != null) {
            object.set(CREATOR, RequestContext.get().getCurrUserId());
        }
        giveIds(object);
        table(object.getDataEntityType().getName()).put(((Number) object.getPkValue()).longValue(),
                new Copier(false).record(object, object.getDataEntityType()));
        return object;
    }

    /** The rows of the entity, read as stored now, that meet the filters. */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            DynamicObject read = copy(row, entity);
            if (QFilter.matchesAll(read, filters)) {
                rows.add(read);
            }
        }
        return rows;
    }

    /** The rows of the entity that meet the filters, sorted by the order "field [asc|desc]" where one is given. */
    public static List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = query(entity, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator = Comparator.comparing(row -> (Comparable) row.get(order[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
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
        table.values().removeIf(row -> QFilter.matchesAll(copy(row, entity), filters));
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

    /**
     * A deep copy as read from the store: entry rows are copied, typed by the entry's key, and each referenced
     * record is the one stored now.
     */
    public static DynamicObject copy(DynamicObject object) {
        return copy(object, object.getDataEntityType());
    }

    private static DynamicObject copy(DynamicObject object, String entity) {
        return copy(object, typeOf(object, entity));
    }

    /** The object's own type when it is of the entity, else the entity's type. */
    private static DynamicObjectType typeOf(DynamicObject object, String entity) {
        return entity.equals(object.getDataEntityType().getName()) ? object.getDataEntityType() : new DynamicObjectType(entity);
    }

    private static DynamicObject copy(DynamicObject object, DynamicObjectType type) {
        return new Copier(true).record(object, type);
    }

    /** The numeric id of a primary-key value, or null for none (empty, 0 or not a number). */
    private static Long idOf(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue() == 0L ? null : ((Number) pk).longValue();
        }
        try {
            return pk == null || "0".equals(pk.toString()) ? null : Long.valueOf(pk.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * One copy of a record with what it holds: each object is copied once (a cycle stays a cycle). Reading, each
     * reference becomes the record stored now under its entity and id (one instance per entity and id); one that
     * isn't stored is kept as it was saved.
     */
    private static final class Copier {
        private final boolean read;
        private final Map<DynamicObject, DynamicObject> copies = new IdentityHashMap<>();
        private final Map<String, DynamicObject> loaded = new HashMap<>();

        Copier(boolean read) {
            this.read = read;
        }

        DynamicObject record(DynamicObject object, DynamicObjectType type) {
            DynamicObject copy = new DynamicObject(type);
            copies.put(object, copy);
            Long id = idOf(object.getPkValue());
            if (read && id != null) {
                loaded.putIfAbsent(type.getName() + "#" + id, copy);
            }
            object.getValues().forEach((name, value) -> copy.set(name, value(type, name, value)));
            return copy;
        }

        /** The referenced record of the entity and id as loaded here or stored now, or null when none is stored. */
        private DynamicObject current(String entity, Object pk) {
            Long id = idOf(pk);
            if (id == null) {
                return null;
            }
            DynamicObject copy = loaded.get(entity + "#" + id);
            if (copy != null) {
                return copy;
            }
            Map<Long, DynamicObject> table = TABLES.get(FormRegistry.tableOf(entity));
            DynamicObject stored = table == null ? null : table.get(id);
            return stored == null ? null : record(stored, typeOf(stored, entity));
        }

        private Object value(DynamicObjectType parentType, String name, Object value) {
            if (value instanceof DynamicObject) {
                DynamicObject reference = (DynamicObject) value;
                DynamicObject current = read ? current(reference.getDataEntityType().getName(), reference.getPkValue()) : null;
                DynamicObject copy = current != null ? current : copies.get(reference);
                return copy != null ? copy : record(reference, reference.getDataEntityType());
            }
            IDataEntityProperty property = read && (value instanceof Number || value instanceof String)
                    ? parentType.getProperties().get(name) : null;
            if (property instanceof BasedataProp && !(property instanceof MulBasedataProp)) {
                DynamicObject current = current(((BasedataProp) property).getBaseEntityId(), value);
                return current != null ? current : value;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectType itemType = rows.getDynamicObjectType().getName().equals(name)
                        ? rows.getDynamicObjectType() : parentType.getItemType(name);
                DynamicObjectCollection copy = value instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(itemType, null) : new DynamicObjectCollection(itemType, null);
                rows.forEach(row -> copy.add(record(row, itemType)));
                return copy;
            }
            if (value instanceof LocaleString) {
                return new OrmLocaleValue(((LocaleString) value).getLocaleValue());
            }
            return value;
        }
    }
}
