// Stand-in for the platform's form data model: the page's data entity; a changed value fires propertyChanged on
// every plug-in of the page and is remembered as a change until the data is marked unchanged.
package kd.bos.mvc.form;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormDataModel implements IDataModel {
    private final FormView view;
    private final Set<String> changed = new LinkedHashSet<>();
    private DynamicObject dataEntity;

    public FormDataModel(FormView view, DynamicObject dataEntity) {
        this.view = view;
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Object oldValue = dataEntity.get(key);
        dataEntity.set(key, value);
        if (Objects.equals(oldValue, value)) {
            return;
        }
        changed.add(key);
        PropertyChangedArgs args = new PropertyChangedArgs(new DynamicProperty(key),
                new ChangeData[]{new ChangeData(0, dataEntity, oldValue, value)});
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.propertyChanged(args);
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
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
