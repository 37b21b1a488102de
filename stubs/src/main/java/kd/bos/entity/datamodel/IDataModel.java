// Stand-in for the platform interface kd.bos.entity.datamodel.IDataModel: the data behind a form page.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);

    DynamicObject getDataEntity();

    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);
}
