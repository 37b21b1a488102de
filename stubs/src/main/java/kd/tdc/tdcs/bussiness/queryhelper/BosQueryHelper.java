// Stand-in for the talent-development common class kd.tdc.tdcs.bussiness.queryhelper.BosQueryHelper: reads
// platform records (users) from the host's store.
package kd.tdc.tdcs.bussiness.queryhelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BosQueryHelper {

    /** The user (bos_user) with that id, or null. */
    public static DynamicObject queryBosUser(Object pk) {
        return pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, "bos_user");
    }
}
