// Stand-in for the platform class kd.bos.servicehelper.operation.SaveServiceHelper: writes objects into the host's
// in-memory store, giving new ids where they have none.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            MemoryStore.save(dataEntity);
        }
        return dataEntities;
    }
}
