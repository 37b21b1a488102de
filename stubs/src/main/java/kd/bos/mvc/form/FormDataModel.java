// Stand-in for the platform's form data model: the page's data entity and its entries. A field of an entry is found
// through the entity's metadata (or, without metadata, through the entry rows that hold it); a sub-entry's rows are
// those of its parent entry's current row. A changed value fires beforePropertyChanged and propertyChanged on every
// plug-in of the page and is remembered as a change until the data is marked unchanged (neither between beginInit and
// endInit). A multi-select base-data field cleared holds no rows. A base-data field given an id takes the record of
// that id from the store.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.MemoryStore;

public class FormDataModel extends AbstractFormDataModel {
    private final FormView view;
    private final Set<String> changed = new LinkedHashSet<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject dataEntity;
    private int initLevel;

    public FormDataModel(FormView view, DynamicObject dataEntity) {
        this.view = view;
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        int row = getEntryCurrentRowIndex(entry);
        return row < 0 ? null : getEntryEntity(entry).get(row).get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getEntryRowEntity(entry, rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            set(dataEntity, key, value, 0);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(key);
        set(entry == null ? dataEntity : getEntryRowEntity(entry, rowIndex), key, value, rowIndex);
    }

    private void set(DynamicObject target, String key, Object value, int rowIndex) {
        Object oldValue = target.get(key);
        Object newValue = convert(getProperty(key), value);
        PropertyChangedArgs args = new PropertyChangedArgs(new DynamicProperty(key),
                new ChangeData[]{new ChangeData(rowIndex, target, oldValue, newValue)});
        if (initLevel == 0) {
            for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                plugin.beforePropertyChanged(args);
            }
        }
        target.set(key, newValue);
        if (same(oldValue, newValue) || initLevel > 0) {
            return;
        }
        changed.add(key);
        if (initLevel == 0) {
            for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                plugin.propertyChanged(args);
            }
        }
    }

    /** Whether a value set is no change; a multi-select value not yet set (null) is the same as an empty one. */
    private static boolean same(Object oldValue, Object newValue) {
        if (oldValue == null && newValue instanceof MulBasedataDynamicObjectCollection) {
            return ((MulBasedataDynamicObjectCollection) newValue).isEmpty();
        }
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue());
        }
        return Objects.equals(oldValue, newValue);
    }

    /**
     * A base-data value given as an id becomes the stored record; a multi-select one becomes fbasedataid rows (none
     * for null: a multi-select value is never null).
     */
    private static Object convert(IDataEntityProperty property, Object value) {
        if (property instanceof MulBasedataProp) {
            if (value instanceof MulBasedataDynamicObjectCollection) {
                return value;
            }
            Collection<?> items = value == null ? new ArrayList<>() : value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(
                    new DynamicObjectType(property.getName()), null);
            for (Object item : items) {
                DynamicObject record;
                if (item instanceof DynamicObject) {
                    DynamicObject object = (DynamicObject) item;
                    record = object.getValues().containsKey("fbasedataid") ? object.getDynamicObject("fbasedataid") : object;
                } else {
                    record = record(((BasedataProp) property).getBaseEntityId(), item);
                }
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", record);
                row.set("fbasedataid_id", record == null ? null : record.getPkValue());
            }
            return rows;
        }
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            return record(((BasedataProp) property).getBaseEntityId(), value);
        }
        return value;
    }

    private static DynamicObject record(String entity, Object id) {
        return MemoryStore.reference(entity, id);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return new MainEntityType(dataEntity.getDataEntityType().getName());
    }

    /** The property of a field of the entity or of one of its entries, from the metadata (null when unknown). */
    @Override
    public IDataEntityProperty getProperty(String key) {
        return findProperty(dataEntity.getDataEntityType(), key);
    }

    private static IDataEntityProperty findProperty(DynamicObjectType type, String key) {
        IDataEntityProperty property = type.getProperties().get(key);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty each : type.getProperties()) {
            if (each instanceof DynamicCollectionProperty) {
                IDataEntityProperty inner = findProperty(
                        ((DynamicCollectionProperty) each).getDynamicCollectionItemPropertyType(), key);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    @Override
    public boolean getDataChanged() {
        return !changed.isEmpty();
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        if (!dataChanged) {
            changed.clear();
        }
    }

    @Override
    public boolean isDataLoaded() {
        return true;
    }

    // ---- entries ----

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentOf(entryKey, dataEntity.getDataEntityType());
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        int parentRow = getEntryCurrentRowIndex(parent);
        DynamicObjectCollection parentRows = getEntryEntity(parent);
        if (parentRow < 0 || parentRow >= parentRows.size()) {
            return new DynamicObjectCollection(parentRows.getDynamicObjectType().getItemType(entryKey), null);
        }
        return parentRows.get(parentRow).getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** The entry's current (focused) row: the row last made current, else the first row, else -1. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        int row = currentRows.getOrDefault(entryKey, 0);
        return size == 0 ? -1 : Math.min(row, size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    /** Adds a row (its seq is its position) and makes it current. */
    @Override
    public int createNewEntryRow(String entryKey) {
        int row = newRow(getEntryEntity(entryKey));
        currentRows.put(entryKey, row);
        return row;
    }

    /** Adds a row (its seq is its position); its sub-entries get the blank rows their metadata asks for. */
    private static int newRow(DynamicObjectCollection rows) {
        DynamicObject row = rows.addNew();
        row.set("seq", rows.size());
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection subRows = row.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < ((DynamicCollectionProperty) property).getDefaultRows(); i++) {
                    newRow(subRows);
                }
            }
        }
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] created = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            created[i] = newRow(rows);
        }
        return created;
    }

    /** Adds one row per row of the setter, with its values (no change events, as the platform's batch does). */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] created = new int[valueSetter.getCount()];
        for (int i = 0; i < created.length; i++) {
            created[i] = newRow(rows);
            Object[] values = valueSetter.getRows().get(i);
            for (int f = 0; f < valueSetter.getFields().size() && f < values.length; f++) {
                String field = valueSetter.getFields().get(f);
                rows.get(created[i]).set(field, convert(getProperty(field), values[f]));
            }
        }
        return created;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        getEntryEntity(entryKey).remove(rowIndex);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<DynamicObject> removed = new ArrayList<>();
        for (int rowIndex : rowIndexes) {
            removed.add(rows.get(rowIndex));
        }
        rows.removeAll(removed);
    }

    /** Sends changed entry rows to the client's cache; the host's view reads the model directly. */
    @Override
    public void updateEntryCache(DynamicObjectCollection entryRows) {
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    /** The entry (or sub-entry) that holds the field, or null for a field of the entity itself. */
    String entryOf(String key) {
        if (dataEntity.getDataEntityType().getProperties().containsKey(key)) {
            return null;
        }
        String entry = entryOf(dataEntity.getDataEntityType(), key);
        if (entry != null) {
            return entry;
        }
        for (Map.Entry<String, Object> value : dataEntity.getValues().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection
                    && !(value.getValue() instanceof MulBasedataDynamicObjectCollection)) {
                for (DynamicObject row : (DynamicObjectCollection) value.getValue()) {
                    if (row.getValues().containsKey(key)) {
                        return value.getKey();
                    }
                }
            }
        }
        return null;
    }

    private static String entryOf(DynamicObjectType type, String key) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                if (itemType.getProperties().containsKey(key)) {
                    return property.getName();
                }
                String inner = entryOf(itemType, key);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** The entry whose rows hold the sub-entry, or null for an entry of the entity itself. */
    private static String parentOf(String entryKey, DynamicObjectType type) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                if (itemType.getProperties().get(entryKey) instanceof DynamicCollectionProperty) {
                    return property.getName();
                }
                String inner = parentOf(entryKey, itemType);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** The properties changed since the data was last marked unchanged (host part). */
    public Set<String> getChangedProperties() {
        return changed;
    }

    /** Replaces the data entity, as loading or refreshing does (host part). */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        changed.clear();
    }
}
