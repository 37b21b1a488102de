// Stand-in for the platform class kd.bos.servicehelper.operation.DeleteServiceHelper: removes the rows that meet
// the filters from the host's in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return MemoryStore.delete(entityName, filters);
    }
}
