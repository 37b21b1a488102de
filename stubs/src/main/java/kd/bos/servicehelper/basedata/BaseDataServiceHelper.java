// Stand-in for the platform class kd.bos.servicehelper.basedata.BaseDataServiceHelper: which base data an
// organisation may use. Control strategies are not rebuilt: every record of a base-data entity in the host's store
// is shared with every organisation.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** The filter that keeps the records of the entity the organisation may use ("id in" their ids). */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : MemoryStore.query(entityNumber, null)) {
            ids.add(row.getPkValue());
        }
        return new QFilter("id", "in", ids);
    }
}
