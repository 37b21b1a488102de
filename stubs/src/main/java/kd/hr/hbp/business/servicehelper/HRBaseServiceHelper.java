// Stand-in for the HR base platform class kd.hr.hbp.business.servicehelper.HRBaseServiceHelper: reads and writes
// the records of one entity (given at construction) in the host's in-memory store, as whole objects.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** The record with that primary key, or null. */
    public DynamicObject queryOne(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    /** The record with that primary key, or null (every stored property comes back, not only those selected). */
    public DynamicObject queryOne(String selectProperties, Object pk) {
        return queryOne(pk);
    }

    /** The records that meet the filters (every stored property comes back, not only those selected). */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    /** Writes the records back into the store. */
    public void update(DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
    }
}
