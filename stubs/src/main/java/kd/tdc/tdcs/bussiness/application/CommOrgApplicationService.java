// Stand-in for the talent-development common class kd.tdc.tdcs.bussiness.application.CommOrgApplicationService:
// the certification groups' members, read from the host's store (entity tdcs_certificationgroup, member entry
// certcentry).
package kd.tdc.tdcs.bussiness.application;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.MemoryStore;

public class CommOrgApplicationService {

    /** The member rows of the group (id, source, ctteeper, person...); none when there is no such group. */
    public DynamicObjectCollection getCertificationGroupMember(long certificationGroupId) {
        DynamicObject group = MemoryStore.get("tdcs_certificationgroup", certificationGroupId);
        if (group == null) {
            return new DynamicObjectCollection(new DynamicObjectType("certcentry"), null);
        }
        return group.getDynamicObjectCollection("certcentry");
    }
}
