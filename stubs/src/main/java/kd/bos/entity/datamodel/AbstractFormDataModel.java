// Stand-in for the platform class kd.bos.entity.datamodel.AbstractFormDataModel: the base of the form data models.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractFormDataModel implements IDataModel {

    /** The rows of an entry (the same as getEntryEntity). */
    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }
}
