package kd.tdc.tjga.business.domain.repository;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 能力素质库仓储（hbss）
 */
public final class HbssRepository {
    private static final String CAPACITY_GROUP = "hbss_capacitygroup";

    private HbssRepository() {
    }

    /**
     * 按id查询能力组（id、名称）
     */
    public static DynamicObject[] queryGroupMsg(Set<Long> groupIds) {
        return BusinessDataServiceHelper.load(CAPACITY_GROUP, "id,name", new QFilter[]{new QFilter("id", "in", groupIds)});
    }
}
